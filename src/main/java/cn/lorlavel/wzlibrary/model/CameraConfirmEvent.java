package cn.lorlavel.wzlibrary.model;

/**
 * Posted by CameraPreviewActivity when the user accepts the captured photo.
 */
public class CameraConfirmEvent {
}

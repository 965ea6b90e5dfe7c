package cn.lorlavel.wzlibrary.model;

/**
 * Posted when an upload is refused with code "1099" (the login has expired).
 */
public class UploadFileFailEvent {
}

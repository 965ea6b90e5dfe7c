package cn.lorlavel.wzlibrary.model;

/**
 * Posted when WzActivity is to start over with a fresh task.
 */
public class UpdateFinishEvent {
}

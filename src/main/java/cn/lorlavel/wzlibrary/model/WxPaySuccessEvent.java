package cn.lorlavel.wzlibrary.model;

/**
 * Posted by the host once WeChat reports a paid order; WzActivity tells the page.
 */
public class WxPaySuccessEvent {
}

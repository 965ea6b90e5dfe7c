package cn.lorlavel.wzlibrary.model;

/**
 * The reverse-geocode answer for a fix.
 */
public class AMapModel {

    public String address;
}

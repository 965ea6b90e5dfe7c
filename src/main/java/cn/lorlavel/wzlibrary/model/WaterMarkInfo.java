package cn.lorlavel.wzlibrary.model;

/**
 * Where a photo was taken; the address is drawn on the photo as its watermark.
 */
public class WaterMarkInfo {
    public String lat;
    public String lng;
    public String address;

    public WaterMarkInfo(String lat, String lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}

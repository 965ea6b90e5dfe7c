package cn.lorlavel.wzlibrary.model;

import java.io.Serializable;

/**
 * A page message's data (the fields the screens read). ScanOilPicActivity gets it as an extra.
 * requestData and pageConfig are JSON text; the prices are in fen.
 */
public class JsBean implements Serializable {

    public String value;
    public String url;
    public String token;
    public String orderNo;
    public String reapalToken;
    public String capitalToken;
    public String link;
    public String title;
    public Location location;
    public boolean isAddTag;
    public boolean isWaterMark;
    public boolean isHighAccuracy;
    public HintData hintData;
    public String plateNumber;
    public int uploadTimes;
    public String requestData;
    public String orderPrice;
    public String unitPrice;
    public String oilLiter;
    public String oilTypeStr;
    public String pageConfig;

    public static class Location implements Serializable {
        public String lat;
        public String lng;
    }

    /**
     * Title and subtitle of the photo sheet.
     */
    public static class HintData implements Serializable {
        public String name;
        public String image;
    }
}

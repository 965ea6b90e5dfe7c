package cn.lorlavel.wzlibrary.model;

/**
 * Posted when the fuel receipt screen is done; WzActivity sends it to the page as scanOilPicData.
 * imgCode is set only after manual review: every failed fileCode joined by commas.
 */
public class ScanOilPicEvent {

    public String filePath;
    public String fileCode;
    public String imgCode;

    public ScanOilPicEvent(String filePath, String fileCode) {
        this.filePath = filePath;
        this.fileCode = fileCode;
    }
}

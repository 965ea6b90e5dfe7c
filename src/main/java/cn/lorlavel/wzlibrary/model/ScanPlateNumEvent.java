package cn.lorlavel.wzlibrary.model;

/**
 * Posted when the plate screen is done; WzActivity sends it to the page as scanPlateNumData.
 * imgCode is set only after manual review: every failed fileCode joined by commas.
 */
public class ScanPlateNumEvent {

    public String filePath;
    public String fileCode;
    public String imgCode;

    public ScanPlateNumEvent(String filePath, String fileCode) {
        this.filePath = filePath;
        this.fileCode = fileCode;
    }
}

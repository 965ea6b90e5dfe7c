package cn.lorlavel.wzlibrary.model;

/**
 * Posted when the dashboard screen is confirmed; WzActivity sends it to the page as
 * scanDashBoardData. odo and adblue are the values shown in the fields, possibly corrected by the
 * user.
 */
public class ScanDashBoardEvent {

    public String odo;
    public String adblue;
    public String filePath;
    public String fileCode;

    public ScanDashBoardEvent(String odo, String adblue, String filePath, String fileCode) {
        this.odo = odo;
        this.adblue = adblue;
        this.filePath = filePath;
        this.fileCode = fileCode;
    }
}

package cn.lorlavel.wzlibrary.model;

/**
 * Recognition result for a dashboard photo: the ODO and Adblue readings ("0" when a reading was
 * not recognized) and the stored upload's filePath and fileCode.
 */
public class DashBoardBean {

    public String odo;
    public String adblue;
    public String filePath;
    public String fileCode;
}

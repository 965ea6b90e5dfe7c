package cn.lorlavel.wzlibrary.model;

/**
 * Recognition result for a licence plate photo: the plate read from it and the stored upload's
 * filePath and fileCode.
 */
public class PlateBean {

    public String licensePlateNumber;
    public String filePath;
    public String fileCode;
}

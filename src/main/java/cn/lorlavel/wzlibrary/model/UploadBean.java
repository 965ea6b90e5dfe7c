package cn.lorlavel.wzlibrary.model;

/**
 * One stored upload as the server answers "file/file/upload" (a list of these) and
 * "file/file/uploadDrivingLicense" (one). WzActivity hands it to the page as "imageURL" in its
 * JSON form, so the field names are the page's keys.
 */
public class UploadBean {
    public String fileCode;
    public String filePath;
}

package cn.lorlavel.wzlibrary.model;

/**
 * Posted when a photo has been uploaded; carries the server's record of it.
 */
public class UpdateEvent {
    public UploadBean uploadBean;

    public UpdateEvent(UploadBean uploadBean) {
        this.uploadBean = uploadBean;
    }

    public UploadBean getUploadBean() {
        return uploadBean;
    }
}

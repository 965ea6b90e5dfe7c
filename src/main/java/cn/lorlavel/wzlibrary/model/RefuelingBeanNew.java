package cn.lorlavel.wzlibrary.model;

/**
 * Recognition result for a fuel receipt photo. validationResults is "0" when the receipt matches
 * the order; filePath and fileCode name the stored upload.
 */
public class RefuelingBeanNew {

    public String validationResults;
    public String filePath;
    public String fileCode;
}

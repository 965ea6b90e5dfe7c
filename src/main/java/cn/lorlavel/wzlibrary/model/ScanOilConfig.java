package cn.lorlavel.wzlibrary.model;

/**
 * Page texts for the fuel receipt screen, parsed from JsBean.pageConfig. Empty titles keep the
 * layout's defaults; the example fields fill the example dialog.
 */
public class ScanOilConfig {

    public String tipString;
    public String amountTitle;
    public String literTitle;
    public String unitTitle;
    public String exampleImage;
    public String exampleTitle;
    public String exampleDesc;
}

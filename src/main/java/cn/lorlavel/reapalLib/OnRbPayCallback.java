package cn.lorlavel.reapalLib;

/**
 * What a wallet page or the keyboard dialog reports back: success, an error with the page's code
 * and message, or a cancel (closePay). Callers that do not care about a cancel need not override
 * onCancel.
 */
public abstract class OnRbPayCallback {
    public abstract void onSuccess();

    public abstract void onError(String errorCode, String errorMsg);

    public void onCancel() {
    }
}

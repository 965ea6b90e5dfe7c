/*
 * Holds one lazily created shared instance; progressDialog is never assigned in this class, and
 * dismissProgress closes it only if it is set and showing.
 */
package app.webview;

import android.app.ProgressDialog;

public class ProgressDialogManager {
    public static ProgressDialogManager instance;

    public ProgressDialog progressDialog;

    public static ProgressDialogManager getInstance() {
        if(instance == null) {
            instance = new ProgressDialogManager();
        }
        return instance;
    }

    public void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

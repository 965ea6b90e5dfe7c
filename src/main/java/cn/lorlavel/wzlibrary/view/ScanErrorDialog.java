package cn.lorlavel.wzlibrary.view;

import android.content.Context;
import android.view.View;

import cn.lorlavel.wzlibrary.ui.MessageDialog;

/**
 * Tells the user the photo could not be uploaded. Its only button closes the dialog and calls
 * the retake listener.
 */
public class ScanErrorDialog {

    private MessageDialog dialog;

    public ScanErrorDialog(Context context, View.OnClickListener retakeListener) {
        dialog = new MessageDialog.Builder(context)
                .setMessage("照片上传失败，请重新拍照")
                .setPositiveButton("重新拍照", v -> {
                    dialog.dismiss();
                    retakeListener.onClick(v);
                })
                .create();
    }

    public void showDialog() {
        dialog.show();
    }
}

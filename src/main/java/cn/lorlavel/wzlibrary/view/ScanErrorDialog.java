package cn.lorlavel.wzlibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavel.wzlibrary.R;

import com.blankj.utilcode.util.SizeUtils;

/**
 * Tells the user the photo could not be uploaded. Its only button closes the dialog and calls
 * the retake listener.
 */
public class ScanErrorDialog extends Dialog {

    public ScanErrorDialog(Context context, View.OnClickListener retakeListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getResources().getColor(R.color.white));
        background.setCornerRadius(SizeUtils.dp2px(8.0f));
        root.setBackground(background);

        TextView messageView = new TextView(context);
        int padding = SizeUtils.dp2px(20.0f);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(16.0f);
        messageView.setTextColor(context.getResources().getColor(R.color.error_color));
        messageView.setText("照片上传失败，请重新拍照");
        root.addView(messageView);

        TextView retakeView = new TextView(context);
        retakeView.setGravity(Gravity.CENTER);
        retakeView.setTextSize(16.0f);
        retakeView.setTextColor(context.getResources().getColor(R.color.base_color));
        retakeView.setText("重新拍照");
        retakeView.setOnClickListener(v -> {
            dismiss();
            retakeListener.onClick(v);
        });
        root.addView(retakeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(48.0f)));

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the dialog at 80% of the screen width.
     */
    public void showDialog() {
        show();
        getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

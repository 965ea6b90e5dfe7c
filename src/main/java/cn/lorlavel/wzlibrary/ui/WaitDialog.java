/*
 * Builds an untitled dialog in code: a message above one button. Tapping the button dismisses the
 * dialog first and then runs the listener, if there is one.
 */
package cn.lorlavel.wzlibrary.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with one button; the button closes the dialog, then runs the listener.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context, String message, String buttonText, View.OnClickListener listener) {
        super(context);
        // Requested before setContentView below, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 20 dp in pixels. For example, a density of 2.0 gives 40 px.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(context);
        text.setText(message);
        layout.addView(text);
        Button button = new Button(context);
        button.setText(buttonText);
        button.setOnClickListener(v -> {
            // With a null listener the button only closes the dialog.
            dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        layout.addView(button);
        setContentView(layout);
    }
}

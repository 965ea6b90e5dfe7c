/*
 * Shows a centered message in a white card with 8 dp rounded corners, with a row of up to two
 * buttons beneath it. Builder only collects settings; each create() call builds a new
 * MessageDialog and lays it out in code, with the message on top and the buttons sharing the row
 * by equal weight. The window background is cleared so only the rounded card shows. The window is
 * sized after the content is set, either to the full screen width or to 80% of it.
 */
package cn.lorlavel.wzlibrary.ui;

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
 * Centered message dialog with up to two buttons, negative on the left and positive on the
 * right. The buttons only call their listeners; the listeners close the dialog themselves.
 */
public class MessageDialog extends Dialog {

    /**
     * Holds no content of its own; Builder.create adds the window setup and views.
     */
    public MessageDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        /**
         * Back press closes the dialog unless this is turned off.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        /**
         * Off by default, so the dialog width is 80% of the screen width.
         */
        private boolean fullWidth = false;
        private CharSequence message;
        private CharSequence positiveText;
        private View.OnClickListener positiveListener;
        private CharSequence negativeText;
        private View.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * true stretches the dialog over the screen width; otherwise it takes 80% of it.
         */
        public Builder setFullWidth(boolean fullWidth) {
            this.fullWidth = fullWidth;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * A button is made only when text is non-null. A null listener with text gives a button
         * that does nothing when tapped.
         */
        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Builds the dialog; a button is added only for a text that was set.
         */
        public MessageDialog create() {
            MessageDialog dialog = new MessageDialog(context);
            // Must run before setContentView below, since a window feature cannot be requested
            // once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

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
            messageView.setTextColor(context.getResources().getColor(R.color.text1_color));
            messageView.setText(message);
            root.addView(messageView);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // The negative button is added first, so it sits on the left.
            if (negativeText != null) {
                buttons.addView(createButton(negativeText, R.color.text2_color, negativeListener));
            }
            if (positiveText != null) {
                buttons.addView(createButton(positiveText, R.color.base_color, positiveListener));
            }
            // With neither text set the row is still added, but it holds no views.
            root.addView(buttons);

            dialog.setContentView(root);
            Window window = dialog.getWindow();
            // Without a transparent window background the default dialog frame would show around
            // the rounded card.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // For example, a screen 1080 px wide gives (int) (1080 * 0.8) = 864 px.
            int width = fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT
                    : (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        private TextView createButton(CharSequence text, int colorRes, View.OnClickListener listener) {
            TextView button = new TextView(context);
            // Zero width with weight 1 splits the row equally: two buttons each take half, and a
            // single button takes the whole row. Each button is 48 dp high.
            button.setLayoutParams(new LinearLayout.LayoutParams(0, SizeUtils.dp2px(48.0f), 1.0f));
            button.setGravity(Gravity.CENTER);
            button.setTextSize(16.0f);
            button.setTextColor(context.getResources().getColor(colorRes));
            button.setText(text);
            button.setOnClickListener(listener);
            return button;
        }
    }
}

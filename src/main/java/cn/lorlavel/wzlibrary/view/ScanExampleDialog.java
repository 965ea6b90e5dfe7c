/*
 * Builds a rounded white card in code with a title, an example picture, a description and a close
 * button, stacked vertically. The constructor creates every view once. setExample fills the views,
 * hides any part whose value is empty, and can be called again to swap the content. showDialog
 * shows the card and then sizes the window; the window background is made transparent so that only
 * the rounded card shows.
 */
package cn.lorlavel.wzlibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavel.wzlibrary.R;

import com.blankj.utilcode.util.SizeUtils;
import com.bumptech.glide.Glide;

/**
 * Shows how the photo should be taken: a title, an example picture (a URL loaded with Glide)
 * and a description, closed with "我知道了". Parts left empty are hidden.
 */
public class ScanExampleDialog extends Dialog {

    private final TextView titleView;
    private final ImageView imageView;
    private final TextView descView;

    public ScanExampleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, used for the card's sides and top and as the gap above the picture and
        // the description. The bottom padding stays zero, so the 48 dp close row sits on the
        // card's bottom edge.
        int padding = SizeUtils.dp2px(16.0f);
        root.setPadding(padding, padding, padding, 0);
        // The rounded white shape is set on the layout itself, and the transparent window
        // background set at the end lets its corners show.
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getResources().getColor(R.color.white));
        background.setCornerRadius(SizeUtils.dp2px(8.0f));
        root.setBackground(background);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        // setTextSize with a single argument is in sp, so this is 17 sp.
        titleView.setTextSize(17.0f);
        titleView.setTextColor(context.getResources().getColor(R.color.text1_color));
        root.addView(titleView);

        imageView = new ImageView(context);
        // With a match-parent width, adjustViewBounds lets the height follow the picture's aspect
        // ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0, padding, 0, 0);
        root.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        descView = new TextView(context);
        descView.setPadding(0, padding, 0, 0);
        descView.setTextSize(14.0f);
        descView.setTextColor(context.getResources().getColor(R.color.text2_color));
        root.addView(descView);

        TextView closeView = new TextView(context);
        closeView.setGravity(Gravity.CENTER);
        closeView.setTextSize(16.0f);
        closeView.setTextColor(context.getResources().getColor(R.color.base_color));
        closeView.setText("我知道了");
        // Closing only dismisses the dialog; nothing is reported to the caller.
        closeView.setOnClickListener(v -> dismiss());
        root.addView(closeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(48.0f)));

        setContentView(root);
        // Clears the default dialog frame so that nothing shows around the rounded card.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Each call resets all three parts, so a repeated call replaces the earlier content. Null and
     * empty strings both hide the matching view.
     */
    public void setExample(String image, String title, String desc) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        descView.setText(desc);
        descView.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
        // An empty image skips Glide entirely.
        if (TextUtils.isEmpty(image)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(image).into(imageView);
        }
    }

    /**
     * Shows the dialog at 80% of the screen width.
     */
    public void showDialog() {
        show();
        // The width is set after show so that the dialog's default sizing does not replace it; for
        // example, a 1080 px wide screen gives an 864 px wide card.
        getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

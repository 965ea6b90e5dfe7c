/*
 * Builds a bottom sheet entirely in code. A vertical LinearLayout gets an optional centred title,
 * then an optional picture fetched by Glide, then one fixed-height row per string in items, in
 * list order. Each row's click handler closes the dialog and then passes the row's index to
 * whichever listener is set at tap time, so setOnItemClickListener may be called after
 * construction. showSheet, rather than a bare show, is what places the window at the bottom, white
 * and full width.
 */
package cn.lorlavel.wzlibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavel.wzlibrary.R;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * A sheet at the bottom of the screen: an optional title, an optional hint picture (subtitle is
 * what Glide loads: a URL, path or uri, e.g. the page's hintData.image) and one row per item.
 * Tapping a row closes the sheet and reports the row's position.
 */
public class BottomSheetDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public BottomSheetDialog(Context context, List<String> items, String title, String subtitle) {
        super(context);
        // Must run before setContentView below, because Android rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // TextUtils.isEmpty treats null and "" alike, so either value leaves the title out.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setTextColor(context.getResources().getColor(R.color.text2_color));
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, dp(12), 0, dp(4));
            root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (!TextUtils.isEmpty(subtitle)) {
            ImageView hintView = new ImageView(context);
            hintView.setAdjustViewBounds(true);
            // The height is fixed at 160 dp and the width wraps; setAdjustViewBounds lets the
            // width follow the picture's aspect ratio.
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(160));
            hintParams.gravity = Gravity.CENTER_HORIZONTAL;
            hintParams.topMargin = dp(8);
            root.addView(hintView, hintParams);
            // Glide loads asynchronously; the view is already in the layout and fills in when the
            // picture arrives.
            Glide.with(context).load(subtitle).into(hintView);
        }
        // An empty list gives a sheet with only the title and picture; a null list throws here.
        for (int i = 0; i < items.size(); i++) {
            // Copied into a final local so that each lambda keeps its own row index; for example,
            // the third row reports 2.
            final int position = i;
            TextView itemView = new TextView(context);
            itemView.setText(items.get(i));
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            itemView.setTextColor(context.getResources().getColor(R.color.text1_color));
            itemView.setGravity(Gravity.CENTER);
            itemView.setOnClickListener(v -> {
                // The dialog is dismissed before the callback runs, so the listener acts on an
                // already closing sheet.
                dismiss();
                // A null listener only closes the sheet.
                if (listener != null) {
                    listener.onItemClick(position);
                }
            });
            root.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        }
        setContentView(root);
        // A tap outside the sheet cancels it, and no position is reported.
        setCanceledOnTouchOutside(true);
    }

    private int dp(float value) {
        // Converts dp to pixels with the display density and truncates; for example, 52 dp at
        // density 2.75 gives 143 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the sheet full width along the bottom edge.
     */
    public void showSheet() {
        // The window changes come after show so that the dialog's own sizing during show does not
        // replace the bottom, full-width layout.
        show();
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.white)));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

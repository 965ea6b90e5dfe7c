/*
 * Lays out a fixed-height bar in code inside a FrameLayout. A square back button is pinned to the
 * start, a single-line title is centred, and a TextView at the end can hold text or an icon. Every
 * click is forwarded to one TitleBarListener, which is read at tap time, so taps before
 * setOnTitleBarListener do nothing. The setters change only the child views; the layout is fixed
 * in the constructor.
 */
package cn.lorlavel.wzlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavel.wzlibrary.R;

import unnamed.TitleBarListener;

/**
 * A 48 dp bar: back icon on the left, title in the centre, an optional icon on the right. Each
 * part reports its taps to the TitleBarListener.
 */
public class TitleBar extends FrameLayout {

    private final ImageView leftView;
    private final TextView titleView;
    private final TextView rightView;
    private TitleBarListener listener;

    public TitleBar(Context context) {
        // Delegates with null attributes so that bars made in code and bars inflated from XML
        // share one setup.
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp in pixels. It is the back button's square, the height of every child and the
        // title's side margin.
        int size = dp(48);
        leftView = new ImageView(context);
        leftView.setScaleType(ImageView.ScaleType.CENTER);
        leftView.setImageResource(R.mipmap.icon_back_iv);
        // The back icon is shown by default, and setLeftIcon swaps it.
        addView(leftView, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(getResources().getColor(R.color.text1_color));
        // A single line keeps long titles from wrapping beyond the 48 dp height.
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, size, Gravity.CENTER);
        // Equal margins on both sides keep the title centred and clear of the back button; the
        // title gets at most the bar width minus 96 dp.
        titleParams.leftMargin = size;
        titleParams.rightMargin = size;
        addView(titleView, titleParams);

        rightView = new TextView(context);
        rightView.setGravity(Gravity.CENTER);
        // 12 dp of side padding widens the tap area around the right text or icon.
        rightView.setPadding(dp(12), 0, dp(12), 0);
        addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, size, Gravity.END | Gravity.CENTER_VERTICAL));

        leftView.setOnClickListener(v -> {
            if (listener != null) listener.onBackClick(v);
        });
        titleView.setOnClickListener(v -> {
            if (listener != null) listener.onTitleClick(v);
        });
        rightView.setOnClickListener(v -> {
            if (listener != null) listener.onRightClick(v);
        });
    }

    private int dp(float value) {
        // Truncates toward zero; for example, 48 dp at density 2.625 gives 126 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnTitleBarListener(TitleBarListener listener) {
        this.listener = listener;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setLeftIcon(int resId) {
        leftView.setImageResource(resId);
    }

    /**
     * The icon is drawn inside the right view, which stays a TextView for callers that place it.
     */
    public void setRightIcon(int resId) {
        // Places the drawable at the start of the text; a resId of 0 clears it.
        rightView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public TextView getRightView() {
        // Lets callers set text, colour or visibility on the right view directly.
        return rightView;
    }
}

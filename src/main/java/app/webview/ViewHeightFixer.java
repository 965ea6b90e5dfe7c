/*
 * Keeps a content view's layout height equal to the bottom edge of the window's visible display
 * frame, so the view shrinks when the lower part of the window is covered and grows again when it
 * is uncovered. The constructor registers a global-layout listener that runs fixViewBottom on
 * every layout pass. lastVisibleBottom remembers the last applied value, so the height changes
 * only when that bottom edge moves.
 */
package app.webview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

public class ViewHeightFixer {
    public int lastVisibleBottom;
    public View contentView;
    public ViewGroup.LayoutParams contentLayoutParams;

    public ViewHeightFixer(View content) {
        this.contentView = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        fixViewBottom();
                    }
                });
        // The listener runs on a later layout pass, so these params are captured before first use;
        // the view must already have layout params from a parent.
        this.contentLayoutParams = contentView.getLayoutParams();
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int resId = res
                .getIdentifier("config_showNavigationBar", "bool", "android");
        boolean showsNavigationBar = false;
        // Defaults to false when the framework resource is not found; the property below can
        // override it, and reflection failures leave the resource value unchanged.
        if (resId > 0) {
            showsNavigationBar = res.getBoolean(resId);
        }
        try {
            // the emulator property overrides the resource value
            Class<?> systemPropertiesClass = Class
                    .forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass,
                    "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                showsNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                showsNavigationBar = true;
            }
        } catch (Exception e) {
        }

        return showsNavigationBar;
    }

    private void fixViewBottom() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int visibleBottom = rect.bottom;
        if (visibleBottom != lastVisibleBottom) {
            // The height is set to the frame's absolute bottom coordinate: a bottom of 1600 gives
            // 1600 px, which equals the visible height only if the view starts at the top of the
            // screen.
            contentLayoutParams.height = visibleBottom;
            contentView.requestLayout();
            // Without this cache, each requestLayout would cause another global layout and another
            // requestLayout.
            lastVisibleBottom = visibleBottom;
        }
    }

}

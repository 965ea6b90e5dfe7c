package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window set-up shared by the screens.
 */
public class WindowHelper {

    /**
     * The status bar colour set by applyStatusBarStyle only shows when the window draws the system
     * bar backgrounds and the status bar is not translucent.
     */
    public static void setupWindow(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /**
     * With fitsSystemWindows the layout is padded below the status bar it is drawn under.
     */
    public static void setupWindow(Activity activity, boolean fitsSystemWindows) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content == null ? null : content.getChildAt(0);
        if (root != null) {
            root.setFitsSystemWindows(fitsSystemWindows);
        }
    }
}

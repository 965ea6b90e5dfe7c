package unnamed;

import android.os.SystemClock;
import android.view.View;

/**
 * Swallows repeated taps: a tap on the same view within 500 ms of the last one counts as fast.
 */
public class ClickGuard {

    private static final long MIN_INTERVAL = 500;
    private static int lastViewId;
    private static long lastClickTime;

    public static boolean isFastClick(View view) {
        long now = SystemClock.elapsedRealtime();
        boolean fast = view.getId() == lastViewId && now - lastClickTime < MIN_INTERVAL;
        lastViewId = view.getId();
        lastClickTime = now;
        return fast;
    }
}

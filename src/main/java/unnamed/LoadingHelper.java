/*
 * Keeps at most one non-cancellable progress dialog per activity; hide dismisses it and frees the
 * slot for the next show.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One loading dialog per activity.
 */
public class LoadingHelper {

    /**
     * Weak keys let a destroyed activity and its dialog be collected even if hide was never
     * called.
     */
    private static final Map<Activity, ProgressDialog> dialogs = new WeakHashMap<>();

    public static void show(Activity activity) {
        // A second show while a dialog is up is ignored, so one hide is enough.
        if (activity.isFinishing() || dialogs.containsKey(activity)) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
        dialogs.put(activity, dialog);
    }

    public static void hide(Activity activity) {
        ProgressDialog dialog = dialogs.remove(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

/*
 * Sends the user to the system location settings through a confirm dialog, or straight to this
 * app's settings page.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The location switch and the app's settings page. (A permission denied for good is answered by
 * app.webview.FileChooserChromeClient.showPermissionDialog.)
 */
public class PermissionDialogs {

    public static void showLocationServiceDialog(Activity activity) {
        // The dialog's confirm button opens the system location settings.
        showDialog(activity, "定位服务未开启，是否需要去打开定位服务", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openPermissionSettings(Activity activity) {
        // No dialog here; the settings page opens at once.
        activity.startActivity(appSettings(activity));
    }

    static Intent appSettings(Context context) {
        // The "package:" uri picks this app's own details page; PhoneCaller.showSettingDialog uses
        // it too.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    }

    private static void showDialog(final Context context, String message, final Intent intent) {
        // The negative button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置", (dialog, which) -> context.startActivity(intent))
                .show();
    }
}

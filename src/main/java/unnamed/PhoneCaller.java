package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import cn.lorlavel.wzlibrary.ui.WaitDialog;

/**
 * Dialing and the dialogs of the web screens.
 */
public class PhoneCaller {

    private static final PhoneCaller instance = new PhoneCaller();

    public static PhoneCaller getInstance() {
        return instance;
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public void call(Activity activity, String phoneNumber) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    /**
     * locationService true: the location switch is off and the button opens the location settings;
     * false: a permission is denied for good and the button opens the app's settings.
     */
    public WaitDialog showSettingDialog(Activity activity, boolean locationService) {
        final Intent intent = locationService ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) : PermissionDialogs.appSettings(activity);
        String message = locationService ? "定位服务未开启，请前往设置打开" : "权限被拒绝，请前往设置开启权限";
        WaitDialog dialog = new WaitDialog(activity, message, "去设置", v -> activity.startActivity(intent));
        dialog.show();
        return dialog;
    }

    public void showTipDialog(Activity activity, String message, View.OnClickListener listener) {
        new WaitDialog(activity, message, "确定", listener).show();
    }
}

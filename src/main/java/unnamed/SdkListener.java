package unnamed;

import android.app.Activity;

import cn.lorlavel.reapalLib.components.WVJBWebView;

/**
 * Set through WzSdk.setWzSdkListener; WzActivity reports its web view once it is set up.
 */
public interface SdkListener {

    void onWebViewCreated(Activity activity, WVJBWebView webView);
}

package web;

import android.webkit.WebSettings;

import cn.lorlavel.reapalLib.components.WVJBWebView;

/**
 * Settings a bridge web view needs before its first page: the page side of the bridge is script,
 * and the wallet pages keep their state in DOM storage. The bridge's interface object is
 * registered by WVJBWebView itself.
 */
public class BridgeInstaller {
    public static void install(WVJBWebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}

/*
 * Checks WzSdk's public hooks on a launched WzActivity: the listener told of each new activity and
 * WebView, the URL built from token and arguments in the UAT environment, and the routing of an
 * unknown message type to a handler added with addCustomBridgeHandler.
 */
package cn.lorlavel.wzlibrary;

import static cn.lorlavel.wzlibrary.PageTestSupport.launchWzActivity;
import static cn.lorlavel.wzlibrary.PageTestSupport.pageSays;
import static cn.lorlavel.wzlibrary.PageTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import cn.lorlavel.reapalLib.components.WVJBWebView;
import cn.lorlavel.wzlibrary.model.JsBean;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WzSdkTest {

    @Test
    public void launchOpensThePageWithTokenAndArgs() {
        // The lambda stores what it receives in this array, since a lambda cannot assign to a
        // captured local.
        Object[] created = new Object[2];
        WzSdk.setWzSdkListener((Activity activity, WVJBWebView webView) -> {
            created[0] = activity;
            created[1] = webView;
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("plate", "浙A12345");
        WzActivity activity = launchWzActivity("user-token", params).get();
        // The listener is set through a static call, so it is cleared before the asserts; a
        // failing assert then leaves no listener behind for later tests.
        WzSdk.setWzSdkListener(null);
        // The args are the params as JSON, Uri-encoded, after the fixed UAT query.
        assertEquals("https://uat-h5.example.com/#/?platform=android&userToken=user-token&isSDK=1&args="
                + Uri.encode("{\"plate\":\"浙A12345\"}"), shadowOf(webView(activity)).getLastLoadedUrl());
        assertSame(activity, created[0]);
        assertSame(webView(activity), created[1]);
    }

    @Test
    public void unknownMessageTypeReachesTheCustomHandler() throws Exception {
        JsBean[] received = new JsBean[1];
        WzActivity activity = launchWzActivity("user-token", null).get();
        // The handler is added after launch; "shareOrder" reaches it with its value in
        // JsBean.value.
        WzSdk.addCustomBridgeHandler("shareOrder", (webView, jsBean) -> received[0] = jsBean);
        pageSays(activity, "{\"type\":\"shareOrder\",\"value\":\"order-1\"}");
        assertEquals("order-1", received[0].value);
    }
}

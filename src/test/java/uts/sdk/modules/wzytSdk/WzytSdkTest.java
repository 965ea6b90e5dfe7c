/*
 * Uses Robolectric to check that wzSDKLaunchByJs opens WzActivity with the token, and that the
 * activity's web view then loads the base URL with the token appended. It also checks that an
 * empty or null token is refused with error 9020004 and starts no activity. Both tests build their
 * input through options(token), and they read calls with the callback's name at index 0 and its
 * argument at index 1.
 */
package uts.sdk.modules.wzytSdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.WzActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.UrlBuilder;

import uts.sdk.modules.UtsHostTestBase;

@RunWith(RobolectricTestRunner.class)
public class WzytSdkTest extends UtsHostTestBase {

    /**
     * Only the token varies between tests; success and fail get distinct labels so an assertion
     * can tell which one fired.
     */
    private WzOptionsJSONObject options(String token) {
        WzOptionsJSONObject options = new WzOptionsJSONObject();
        options.setEnv("UAT");
        options.setAmapKey_Android("amap-key");
        options.setToken(token);
        options.setSuccess(callback("success"));
        options.setFail(callback("fail"));
        return options;
    }

    @Test
    public void launchStartsWzActivityWithTheToken() {
        IndexKt.wzSDKLaunchByJs(options("user-token"));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WzActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("user-token", started.getStringExtra("key_token"));
        // Success is already recorded at launch, before the started activity has been built or
        // run.
        assertEquals("success", calls.get(0)[0]);
        // setup takes the activity through create, start and resume, so the web view has its URL
        // before it is read.
        WzActivity activity = Robolectric.buildActivity(WzActivity.class, started).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(UrlBuilder.getBaseUrl(activity) + "&userToken=user-token&isSDK=1&args=", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void emptyOrMissingTokenFailsWith9020004() {
        IndexKt.wzSDKLaunchByJs(options(""));
        IndexKt.wzSDKLaunchByJs(options(null));

        // Both launches must fail with the same code and message, and the size check after the
        // loop shows that neither of them was silent.
        for (Object[] call : calls) {
            WzFail fail = (WzFail) call[1];
            assertEquals(9020004, fail.getErrCode());
            assertEquals("启动失败：缺失token参数", fail.getErrMsg());
        }
        assertEquals(2, calls.size());
        // null means neither launch reached startActivity.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }
}

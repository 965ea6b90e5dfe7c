/*
 * Robolectric tests call RbPaySdk from a plain host activity. They then build the
 * RbWebViewActivity it started and check the URL it loaded. Page messages are fed through the
 * PageTestSupport helpers to check what reaches the callback and whether the screen or dialog
 * closes. Other tests cover the page's file chooser and permission requests, the keyboard pay
 * dialog, and the WVJBWebView bridge's injected script and message routing.
 */
package cn.lorlavel.reapalLib;

import static cn.lorlavel.wzlibrary.PageTestSupport.idle;
import static cn.lorlavel.wzlibrary.PageTestSupport.pagePosts;
import static cn.lorlavel.wzlibrary.PageTestSupport.pageRequest;
import static cn.lorlavel.wzlibrary.PageTestSupport.pageSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;

import cn.lorlavel.reapalLib.components.WVJBWebView;
import cn.lorlavel.reapalLib.ui.PayKeyBoardDialog;
import cn.lorlavel.reapalLib.ui.RbWebViewActivity;

import config.ApiConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The wallet pages in RbWebViewActivity, the keyboard pay dialog, and the bridge they talk
 * through; the page side is played through the bridge interface.
 */
@RunWith(RobolectricTestRunner.class)
public class RbPaySdkTest {
    /**
     * Every URL loaded after init(true) must start with this host.
     */
    static final String BASE = "https://testh5.wallet.example:8443";
    /**
     * Callbacks are recorded as strings in arrival order, so a test compares the whole sequence;
     * an error becomes "error <code> <message>".
     */
    final List<String> calls = new ArrayList<>();
    final OnRbPayCallback callback = new OnRbPayCallback() {
        public void onSuccess() { calls.add("success"); }
        public void onError(String code, String message) { calls.add("error " + code + " " + message); }
        public void onCancel() { calls.add("cancel"); }
    };
    Activity host;
    RbPaySdk sdk = RbPaySdk.getInstance();

    @Before
    public void setUp() {
        RbPaySdk.init(true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    RbWebViewActivity open() {
        // This takes the intent the host started most recently and consumes it. setup then creates
        // and resumes the activity, so its page is already loaded.
        return Robolectric.buildActivity(RbWebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static void assertPage(String path, String query, RbWebViewActivity page) {
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The expected form is BASE, the path, "?statusHeight=" with any digits, then the exact
        // query. Balance with token tok gives
        // BASE/pages/wallet/balance?statusHeight=<digits>&needBlock=1&token=tok. Pattern.quote
        // keeps "?" and "." literal.
        assertTrue(url, url.matches(Pattern.quote(BASE + path + "?statusHeight=") + "\\d+" + Pattern.quote(query)));
    }

    @Test
    public void pagesLoadBasePlusPathWithToken() {
        sdk.balance(host, "tok", callback);
        assertPage("/pages/wallet/balance", "&needBlock=1&token=tok", open());
        sdk.home(host, "tok", callback);
        // The home page is BASE itself, with no path.
        assertPage("", "&needBlock=1&token=tok", open());
        sdk.pay(host, "tok", callback);
        assertPage("/pages/payWay/index", "&needBlock=1&token=tok", open());
        sdk.bindBankCard(host, "tok", callback);
        assertPage("/pages/wallet/checkBank", "&needBlock=1&token=tok", open());
        sdk.walletPay(host, "tok", "NO1", callback);
        // walletPay puts orderNo after the token.
        assertPage("/pages/wallet/pay", "&needBlock=1&token=tok&orderNo=NO1", open());
    }

    @Test
    public void unknownPathClosesAndCallBeforeInitThrows() {
        RbWebViewActivity.start(host, "/pages/other", "tok", null, callback);
        // A path that is not a known page makes the activity finish during setup.
        assertTrue(open().isFinishing());
        // With baseUrl cleared, both entry points throw, and no activity is started.
        ApiConfig.baseUrl = null;
        assertThrows(RuntimeException.class, () -> sdk.balance(host, "tok", callback));
        assertThrows(RuntimeException.class, () -> sdk.keyBoardPay(host, "{}", callback));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void pageMessagesReachTheCallback() {
        // Each row holds a page message, the expected callback entry (null means none) and whether
        // the page finishes. Error 1001 leaves the page open while 1099 closes it; navigateBack
        // closes it with no callback.
        String[][] cases = {
                {"{\"type\":\"reapalFailed\",\"code\":\"1001\",\"errorStr\":\"bad\"}", "error 1001 bad", "false"},
                {"{\"type\":\"reapalFailed\",\"code\":\"1099\",\"errorStr\":\"expired\"}", "error 1099 expired", "true"},
                {"{\"type\":\"reapalSuccess\"}", "success", "true"},
                {"{\"type\":\"closePay\"}", "cancel", "true"},
                {"{\"type\":\"navigateBack\"}", null, "true"},
        };
        for (String[] c : cases) {
            calls.clear();
            sdk.pay(host, "tok", callback);
            RbWebViewActivity page = open();
            pageSays(page.webView, c[0]);
            assertEquals(c[1] == null ? List.of() : List.of(c[1]), calls);
            // The message is the assertion text, so a failing row names itself.
            assertEquals(c[0], Boolean.parseBoolean(c[2]), page.isFinishing());
        }
    }

    @Test
    public void pickedFileReachesThePage() {
        sdk.billList(host, "tok", callback);
        RbWebViewActivity page = open();
        // The permissions are granted up front so the chooser opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(page.fileChooser.requiredPermissions);
        List<Uri[]> picked = new ArrayList<>();
        assertTrue(shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, picked::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        // 10000 is the file chooser's request code.
        assertEquals(10000, chooser.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A picked item comes back as the result's data uri and is delivered unchanged.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked.get(0)[0]);

        // The camera app is handed a content uri of this app's FileProvider, which the page gets.
        page.fileChooser.onShowFileChooser(page.webView, picked::add, null);
        chooser = shadowOf(page).getNextStartedActivityForResult();
        // The camera capture intent travels inside the chooser as its first initial intent.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().startsWith("content://cn.lorlavel.wzlibrary.fileprovider/"));
        // An OK result with no data means the camera wrote to the output uri, so that uri is
        // delivered.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(output, picked.get(1)[0]);
    }

    @Test
    public void pageGetsOnlyTheCameraAndMicrophoneTheUserAllowed() {
        sdk.billList(host, "tok", callback);
        RbWebViewActivity page = open();
        List<String> answers = new ArrayList<>();
        String[] media = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // Before CAMERA is granted the request is denied. After the grant only video capture is
        // allowed, because the microphone permission is never granted.
        page.fileChooser.onPermissionRequest(pageRequest(answers, media));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.fileChooser.onPermissionRequest(pageRequest(answers, media));
        assertEquals(List.of("deny", PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }

    @Test
    public void keyBoardPayLoadsTheOrderAndRelaysMessages() {
        // The dialog's data is JSON, and its values are URL-encoded into the query in a fixed
        // order. "t+k" becomes t%2Bk, and the notifyUrl's ?, = and & are escaped so it stays one
        // parameter.
        PayKeyBoardDialog dialog = sdk.keyBoardPay(host, "{\"value\":\"t+k\",\"payType\":\"2\",\"orderNo\":\"NO1\","
                + "\"orderPrice\":\"9.90\",\"notifyUrl\":\"https://shop.example/n?a=1&b=2\"}", callback);
        WVJBWebView webView = dialog.findViewById(R.id.web_view);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.matches(Pattern.quote(BASE + "/pages/wallet/payKeboard?statusHeight=") + "\\d+"
                + Pattern.quote("&needBlock=1&token=t%2Bk&orderNo=NO1&orderPrice=9.90&payType=2&notifyUrl=https%3A%2F%2Fshop.example%2Fn%3Fa%3D1%26b%3D2")));
        pageSays(webView, "{\"type\":\"reapalFailed\",\"code\":\"3026\",\"errorStr\":\"bad\"}");
        assertEquals(List.of("error 3026 bad"), calls);
        // A failure is reported, but the dialog stays open.
        assertTrue(dialog.isShowing());
        pageSays(webView, "{\"type\":\"resetPasswordClick\"}");
        // resetPasswordClick starts the reset page from the host, carrying the same encoded token.
        assertPage("/pages/wallet/resetPassword", "&needBlock=1&token=t%2Bk", open());
        pageSays(webView, "{\"type\":\"closePay\"}");
        // closePay dismisses the dialog and reports cancel after the earlier error.
        assertFalse(dialog.isShowing());
        assertEquals(List.of("error 3026 bad", "cancel"), calls);
    }

    @Test
    public void keyBoardPayWithDataThatIsNotJsonCloses() {
        PayKeyBoardDialog dialog = sdk.keyBoardPay(host, "not json", callback);
        // The dialog closes on a later turn of the main looper, not during keyBoardPay.
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bridgeInjectsThePageSideAndRoutesAnswers() {
        WVJBWebView webView = new WVJBWebView(host, null);
        // The shadow runs the client's page load callbacks, which is where the bridge script gets
        // injected.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://h5.example/");
        idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge = {"));

        List<Object> answers = new ArrayList<>();
        // Outgoing calls get ids java_cb_1, java_cb_2 and so on, and travel through
        // _handleMessageFromJava.
        webView.callHandler("setPrivilege", "x", answers::add);
        assertEquals("WebViewJavascriptBridge._handleMessageFromJava({\"handlerName\":\"setPrivilege\",\"data\":\"x\",\"callbackId\":\"java_cb_1\"})",
                shadowOf(webView).getLastEvaluatedJavascript());
        pagePosts(webView, "{\"responseId\":\"java_cb_1\",\"responseData\":\"ok\"}");
        // The callback is dropped after its first answer, so the repeat with the same responseId
        // is ignored.
        pagePosts(webView, "{\"responseId\":\"java_cb_1\",\"responseData\":\"again\"}");
        assertEquals(List.of("ok"), answers);

        // A page request to a registered handler is answered with the page's callbackId as
        // responseId.
        webView.registerHandler("echo", (data, answer) -> answer.respond(data));
        pagePosts(webView, "{\"handlerName\":\"echo\",\"data\":\"hi\",\"callbackId\":\"js_cb_1\"}");
        assertEquals("WebViewJavascriptBridge._handleMessageFromJava({\"responseId\":\"js_cb_1\",\"responseData\":\"hi\"})",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}

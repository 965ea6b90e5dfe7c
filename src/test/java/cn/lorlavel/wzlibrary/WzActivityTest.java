/*
 * Drives WzActivity the way its H5 page would. Each test launches it through the SDK and posts a
 * bridge message of one "type". It then checks what the activity did in reply: an activity it
 * started, a dialog, its finishing state, or the last JavaScript it ran on its WebView. sentToPage
 * parses only the last evaluated call, so each check has to come right after its message and
 * before the next one is posted. Permissions are granted on the shadow application before launch,
 * and results of started activities or permission requests are handed back by hand with
 * receiveResult or onRequestPermissionsResult.
 */
package cn.lorlavel.wzlibrary;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static cn.lorlavel.wzlibrary.PageTestSupport.lastJavascript;
import static cn.lorlavel.wzlibrary.PageTestSupport.launchWzActivity;
import static cn.lorlavel.wzlibrary.PageTestSupport.pageSays;
import static cn.lorlavel.wzlibrary.PageTestSupport.sentToPage;
import static cn.lorlavel.wzlibrary.PageTestSupport.startApiServer;
import static cn.lorlavel.wzlibrary.PageTestSupport.stopApiServer;
import static cn.lorlavel.wzlibrary.PageTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import app.webview.FileChooserChromeClient;

import cn.lorlavel.reapalLib.ui.RbWebViewActivity;
import cn.lorlavel.wzlibrary.model.UpdateFinishEvent;
import cn.lorlavel.wzlibrary.model.WxPaySuccessEvent;
import cn.lorlavel.wzlibrary.ui.MiniWebActivity;
import cn.lorlavel.wzlibrary.ui.QRCodeScanActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;
import unnamed.RequestCodes;

/**
 * Plays the H5 page: posts "getDataFormVue" messages through the bridge's JS interface and reads
 * what WzActivity sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class WzActivityTest {

    /**
     * Robolectric's application for the current test; permissions granted on its shadow are what
     * the activity's permission checks see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getPrivilegeAnswersTheThreeFlags() throws Exception {
        // Fine and coarse location plus camera are granted before launch, so the flags show the
        // state at the time of the getPrivilege message.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA);
        WzActivity activity = launchWzActivity("t", null).get();
        pageSays(activity, "{\"type\":\"getPrivilege\"}");
        // The reply goes to the "setPrivilege" handler with the three flags under "data".
        JSONObject flags = sentToPage(activity, "setPrivilege").getJSONObject("data");
        assertTrue(flags.getBoolean("isOpenLocation"));
        assertTrue(flags.getBoolean("isOpenCamera"));
        // READ_MEDIA_IMAGES is not granted
        assertEquals(false, flags.getBoolean("isOpenPhoto"));
    }

    @Test
    public void walletPagesAnswerBackToThePage() throws Exception {
        WzActivity activity = launchWzActivity("t", null).get();
        pageSays(activity, "{\"type\":\"openWallet\",\"value\":\"wallet-token\"}");
        // openWallet starts the wallet screen with the page's value as its "key_token" extra.
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals("wallet-token", wallet.getStringExtra("key_token"));
        // The wallet screen is built from that intent, and its own page reports the failure; the
        // error text is expected on WzActivity's page under "removePayToken", so the answer
        // crosses from one activity to the other.
        pageSays(Robolectric.buildActivity(RbWebViewActivity.class, wallet).setup().get(),
                "{\"type\":\"reapalFailed\",\"code\":\"1099\",\"errorStr\":\"token expired\"}");
        assertEquals("token expired", sentToPage(activity, "removePayToken").getString("data"));

        // Binding a card works the same way: a success posted on the second screen's page must
        // show up as "bindCardSuccess" on WzActivity's page.
        pageSays(activity, "{\"type\":\"openBindBankCard\",\"value\":\"card-token\"}");
        Intent bindCard = shadowOf(activity).getNextStartedActivity();
        pageSays(Robolectric.buildActivity(RbWebViewActivity.class, bindCard).setup().get(), "{\"type\":\"reapalSuccess\"}");
        sentToPage(activity, "bindCardSuccess");
    }

    @Test
    public void openLocationSendsTheFixWithItsAddress() throws Exception {
        // The local ApiServer is started first so the SDK's requests during this test go to it.
        ApiServer server = startApiServer();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WzActivity activity = launchWzActivity("t", null).get();
        // The AMap key and the privacy consent are set after launch but before the openLocation
        // message.
        WzSdk.setAMapKey("test-key");
        WzSdk.initPrivacyAgree();
        pageSays(activity, "{\"type\":\"openLocation\"}");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        fix.setAccuracy(8);
        // At most 400 rounds: 400 × 250 ms gives 100 s of looper time and 400 × 50 ms about 20 s
        // of real time. The loop stops as soon as the page's last call carries "poiName".
        for (int i = 0; i < 400 && !lastJavascript(webView(activity)).contains("poiName"); i++) {
            // a fix each 250 ms of looper time; the looper clock runs about 5x the real one, so
            // AMap's own threads keep up before its timeout
            fix.setTime(System.currentTimeMillis());
            // Each fix is stamped anew with both the wall clock and elapsed realtime before it is
            // simulated again.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        // The server is stopped before the asserts, so a failing assert leaves neither the server
        // running nor the base-URL property set.
        stopApiServer(server);
        JSONObject data = sentToPage(activity, "location").getJSONObject("data");
        // AMap hands back GCJ-02, a few hundred metres off the GPS fix
        assertEquals(30.25, data.getDouble("lat"), 0.01);
        assertEquals(120.16, data.getDouble("lng"), 0.01);
        // poiName is built from the returned coordinates, not from the fix, to four decimals: lat
        // 30.2478 and lng 120.1649 would give "北纬30.2478° 东经120.1649° 附近".
        assertEquals(String.format(Locale.CHINA, "北纬%.4f° 东经%.4f° 附近", data.getDouble("lat"), data.getDouble("lng")), data.getString("poiName"));
    }

    @Test
    public void phoneMapBackAndScanMessages() throws Exception {
        // Camera and photo permissions are granted before launch; the scanQrcode step below
        // expects the scanner to start with no permission request to answer.
        shadowOf(app).grantPermissions(CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES);
        WzActivity activity = launchWzActivity("t", null).get();
        pageSays(activity, "{\"type\":\"phoneCall\",\"value\":\"10086\"}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined into one string so that a mismatch shows both in the failure
        // message.
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getDataString());

        pageSays(activity, "{\"type\":\"mapNavigation\",\"location\":{\"lat\":\"30.25\",\"lng\":\"120.16\"}}");
        String map = shadowOf(activity).getNextStartedActivity().getDataString();
        // Only the start of the AMap route URI is checked; the destination comes from the page's
        // lat and lng strings as given.
        assertTrue(map, map.startsWith("amapuri://route/plan/?dlat=30.25&dlon=120.16"));

        pageSays(activity, "{\"type\":\"scanQrcode\"}");
        // The scanner is started for a result; receiveResult hands back RESULT_OK with the code
        // under RequestCodes.QRCODE_EXTRA, as the scanner would on finishing.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(RequestCodes.QRCODE_EXTRA, "https://qr.example/1"));
        // The scanned text reaches the page under "scanQrcodeResult" as data.qrcode.
        assertEquals("https://qr.example/1", sentToPage(activity, "scanQrcodeResult").getJSONObject("data").getString("qrcode"));

        pageSays(activity, "{\"type\":\"navigateBack\"}");
        // navigateBack finishes the activity itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payRescueAndWeChatMessages() throws Exception {
        WzActivity activity = launchWzActivity("t", null).get();
        // reapalPay shows a dialog whose own WebView loads the pay keyboard page with a query
        // string.
        pageSays(activity, "{\"type\":\"reapalPay\",\"value\":\"pay-token\",\"orderNo\":\"NO1\",\"orderPrice\":\"9.90\"}");
        Dialog keyboard = ShadowDialog.getLatestDialog();
        WebView keyboardPage = keyboard.findViewById(R.id.web_view);
        assertTrue(shadowOf(keyboardPage).getLastLoadedUrl(), shadowOf(keyboardPage).getLastLoadedUrl().contains("/pages/wallet/payKeboard?"));
        // A success posted on the keyboard's page is answered on the main page, and the dialog is
        // dismissed.
        pageSays(keyboardPage, "{\"type\":\"reapalSuccess\"}");
        sentToPage(activity, "reapalSuccess");
        assertFalse(keyboard.isShowing());

        // the capital payment stand-in answers unpaid: the page is told to close its pay view
        pageSays(activity, "{\"type\":\"capitalPay\",\"capitalToken\":\"c\",\"value\":\"v\",\"orderNo\":\"NO2\"}");
        sentToPage(activity, "closePay");

        // roadRescue opens MiniWebActivity with the link as its "url" extra.
        pageSays(activity, "{\"type\":\"roadRescue\",\"link\":\"https://rescue.example/\",\"title\":\"救援\"}");
        Intent rescue = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiniWebActivity.class.getName(), rescue.getComponent().getClassName());
        assertEquals("https://rescue.example/", rescue.getStringExtra("url"));

        // The event is posted on the default EventBus, so the activity must be registered there
        // while it is up; it relays the event to the page as "wxPaySuccess".
        EventBus.getDefault().post(new WxPaySuccessEvent());
        sentToPage(activity, "wxPaySuccess");
    }

    @Test
    public void updateFinishReopensThePageWithTheSameTokenAndArgs() {
        // Map.of is copied into a HashMap because launch takes a HashMap.
        WzActivity activity = launchWzActivity("t9", new HashMap<>(Map.of("plate", "沪A1"))).get();
        // An UpdateFinishEvent makes the activity start a new WzActivity with the same token and
        // with the arguments as JSON, then finish itself.
        EventBus.getDefault().post(new UpdateFinishEvent());
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WzActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("t9", reopened.getStringExtra("key_token"));
        assertEquals("{\"plate\":\"沪A1\"}", reopened.getStringExtra("key_args"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLocationPermissionHidesTheHintAndReportsPrivileges() throws Exception {
        // No location permission is granted in this test, so getLocation has to ask for it.
        WzActivity activity = launchWzActivity("t", null).get();
        pageSays(activity, "{\"type\":\"getLocation\"}");
        View hint = activity.findViewById(R.id.ll_permission);
        // The permission hint is shown while the request is pending.
        assertEquals(View.VISIBLE, hint.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RequestCodes.LOCATION, request.requestCode);

        // Both requested permissions are denied; the result array has to be as long as
        // requestedPermissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Once the answer arrives the hint hides, and setPrivilege tells the page that location is
        // off.
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(sentToPage(activity, "setPrivilege").getJSONObject("data").getBoolean("isOpenLocation"));
        // denied for good (no rationale to show): the dialog leading to the app's settings
        assertTrue(FileChooserChromeClient.permissionDialog.isShowing());
    }
}

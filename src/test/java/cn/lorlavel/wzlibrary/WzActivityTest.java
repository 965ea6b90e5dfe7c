package cn.lorlavel.wzlibrary;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cn.lorlavel.reapalLib.components.WVJBWebView;
import cn.lorlavel.reapalLib.ui.RbWebViewActivity;
import cn.lorlavel.wzlibrary.model.SdkEnv;
import cn.lorlavel.wzlibrary.ui.QRCodeScanActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;
import unnamed.RequestCodes;

/**
 * Plays the H5 page: posts "getDataFormVue" messages through the bridge's JS interface and reads
 * what WzActivity sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class WzActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static WzActivity launch(String token, HashMap<String, String> params) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WzSdk.init(RuntimeEnvironment.getApplication(), SdkEnv.UAT);
        WzSdk.launch(host, token, params);
        return Robolectric.buildActivity(WzActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static WVJBWebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    static void post(Activity activity, String data) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("WVJBInterface");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "{\"handlerName\":\"getDataFormVue\",\"data\":" + data + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message sent to the page, checked to be for handlerName. */
    static JSONObject sent(Activity activity, String handlerName) throws Exception {
        String js = String.valueOf(shadowOf(webView(activity)).getLastEvaluatedJavascript());
        JSONObject message = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(js, handlerName, message.getString("handlerName"));
        return message;
    }

    @Test
    public void getPrivilegeAnswersTheThreeFlags() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA);
        WzActivity activity = launch("t", null);
        post(activity, "{\"type\":\"getPrivilege\"}");
        JSONObject flags = sent(activity, "setPrivilege").getJSONObject("data");
        assertTrue(flags.getBoolean("isOpenLocation"));
        assertTrue(flags.getBoolean("isOpenCamera"));
        // READ_MEDIA_IMAGES is not granted
        assertEquals(false, flags.getBoolean("isOpenPhoto"));
    }

    @Test
    public void walletPagesAnswerBackToThePage() throws Exception {
        WzActivity activity = launch("t", null);
        post(activity, "{\"type\":\"openWallet\",\"value\":\"wallet-token\"}");
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals("wallet-token", wallet.getStringExtra("key_token"));
        post(Robolectric.buildActivity(RbWebViewActivity.class, wallet).setup().get(),
                "{\"type\":\"reapalFailed\",\"code\":\"1099\",\"errorStr\":\"token expired\"}");
        assertEquals("token expired", sent(activity, "removePayToken").getString("data"));

        post(activity, "{\"type\":\"openBindBankCard\",\"value\":\"card-token\"}");
        Intent bindCard = shadowOf(activity).getNextStartedActivity();
        post(Robolectric.buildActivity(RbWebViewActivity.class, bindCard).setup().get(), "{\"type\":\"reapalSuccess\"}");
        sent(activity, "bindCardSuccess");
    }

    @Test
    public void openLocationSendsTheFixWithItsAddress() throws Exception {
        ApiServer server = new ApiServer();
        server.start();
        System.setProperty("wz.api.baseUrl", server.url());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WzActivity activity = launch("t", null);
        WzSdk.setAMapKey("test-key");
        WzSdk.initPrivacyAgree();
        post(activity, "{\"type\":\"openLocation\"}");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        fix.setAccuracy(8);
        for (int i = 0; i < 400 && !String.valueOf(shadowOf(webView(activity)).getLastEvaluatedJavascript()).contains("poiName"); i++) {
            // a fix each 250 ms of looper time; the looper clock runs about 5x the real one, so
            // AMap's own threads keep up before its timeout
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        server.stop();
        System.clearProperty("wz.api.baseUrl");
        JSONObject data = sent(activity, "location").getJSONObject("data");
        // AMap hands back GCJ-02, a few hundred metres off the GPS fix
        assertEquals(30.25, data.getDouble("lat"), 0.01);
        assertEquals(120.16, data.getDouble("lng"), 0.01);
        assertEquals(String.format(Locale.CHINA, "北纬%.4f° 东经%.4f° 附近", data.getDouble("lat"), data.getDouble("lng")), data.getString("poiName"));
    }

    @Test
    public void phoneMapBackAndScanMessages() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES);
        WzActivity activity = launch("t", null);
        post(activity, "{\"type\":\"phoneCall\",\"value\":\"10086\"}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getDataString());

        post(activity, "{\"type\":\"mapNavigation\",\"location\":{\"lat\":\"30.25\",\"lng\":\"120.16\"}}");
        String map = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(map, map.startsWith("amapuri://route/plan/?dlat=30.25&dlon=120.16"));

        post(activity, "{\"type\":\"scanQrcode\"}");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(RequestCodes.QRCODE_EXTRA, "https://qr.example/1"));
        assertEquals("https://qr.example/1", sent(activity, "scanQrcodeResult").getJSONObject("data").getString("qrcode"));

        post(activity, "{\"type\":\"navigateBack\"}");
        assertTrue(activity.isFinishing());
    }
}

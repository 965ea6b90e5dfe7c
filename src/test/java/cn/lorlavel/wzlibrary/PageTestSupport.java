package cn.lorlavel.wzlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import cn.lorlavel.reapalLib.components.WVJBWebView;
import cn.lorlavel.wzlibrary.model.SdkEnv;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ApiServer;

/**
 * What the tests share: WzActivity launched as a host app does, the H5 page played through the
 * bridge's "WVJBInterface", the main looper, views found by their text and code photos.
 */
public final class PageTestSupport {

    private PageTestSupport() {
    }

    /** Starts the stand-in API server and points the SDK's requests at it. */
    public static ApiServer startApiServer() throws IOException {
        ApiServer server = new ApiServer();
        server.start();
        System.setProperty("wz.api.baseUrl", server.url());
        return server;
    }

    public static void stopApiServer(ApiServer server) {
        server.stop();
        System.clearProperty("wz.api.baseUrl");
    }

    /** WzSdk.init (UAT) and WzSdk.launch from a host activity; the started WzActivity set up. */
    public static ActivityController<WzActivity> launchWzActivity(String token, HashMap<String, String> params) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WzSdk.init(RuntimeEnvironment.getApplication(), SdkEnv.UAT);
        WzSdk.launch(host, token, params);
        return Robolectric.buildActivity(WzActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    public static WVJBWebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /** The page posts a bridge message through "WVJBInterface"; the main looper then runs it. */
    public static void pagePosts(WebView webView, String message) {
        ((WVJBWebView) shadowOf(webView).getJavascriptInterface("WVJBInterface")).postMessage(message);
        idle();
    }

    /** The page sends data to the "getDataFormVue" handler. */
    public static void pageSays(WebView webView, String data) {
        pagePosts(webView, "{\"handlerName\":\"getDataFormVue\",\"data\":" + data + "}");
    }

    public static void pageSays(Activity activity, String data) {
        pageSays(webView(activity), data);
    }

    public static String lastJavascript(WebView webView) {
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** The last message sent to the activity's page, checked to be for handlerName. */
    public static JSONObject sentToPage(Activity activity, String handlerName) throws Exception {
        String js = lastJavascript(webView(activity));
        JSONObject message = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(js, handlerName, message.getString("handlerName"));
        return message;
    }

    /** A page's request for resources that records each answer, "deny" or the resources granted. */
    public static PermissionRequest pageRequest(List<String> answers, String... resources) {
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("https://page.example");
            }

            @Override
            public String[] getResources() {
                return resources;
            }

            @Override
            public void grant(String[] granted) {
                answers.add(String.join(",", granted));
            }

            @Override
            public void deny() {
                answers.add("deny");
            }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background work and the server answer, moving the clock on for delayed posts. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first TextView under root (root included) showing exactly text, or null. */
    public static TextView findViewWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findViewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean clickText(View root, String text) {
        TextView view = findViewWithText(root, text);
        return view != null && view.performClick();
    }

    /** A JPEG in the cache folder of a code holding text, as the camera would have saved it. */
    public static File codePhoto(BarcodeFormat format, String text, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("shot", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(image, "jpg", file);
        return file;
    }
}

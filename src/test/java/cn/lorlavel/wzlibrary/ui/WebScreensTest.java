/*
 * Drives MiniWebActivity and WebActivity under Robolectric. PageTestSupport plays the page by
 * sending bridge messages, and the tests call the WebViewClient and WebChromeClient each screen
 * installed. Each test builds its screen from an Intent, then checks the loaded URL, the title
 * bar, whether the screen is finishing, and the intents it started. The permission tests follow a
 * fixed order. The page asks, and the screen refuses at once, shows its permission layout and asks
 * Android. Only after the grant arrives does the screen reload the original URL, which the tests
 * can see because they load a fragment URL in between.
 */
package cn.lorlavel.wzlibrary.ui;

import static cn.lorlavel.wzlibrary.PageTestSupport.findViewWithText;
import static cn.lorlavel.wzlibrary.PageTestSupport.pageRequest;
import static cn.lorlavel.wzlibrary.PageTestSupport.pageSays;
import static cn.lorlavel.wzlibrary.PageTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.RequestCodes;

/**
 * MiniWebActivity and WebActivity, the page side played through the bridge interface.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Every test opens this page. The permission tests append fragments to it, so a reload back to
     * exactly this value shows up in getLastLoadedUrl.
     */
    static final String URL = "https://help.example/rescue";

    /**
     * Goes through MiniWebActivity.start as a caller would, from a plain host activity. It then
     * builds the screen from the Intent that start launched, so the extras are whatever start put
     * in them.
     */
    static MiniWebActivity openMini(String title) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MiniWebActivity.start(host, URL, title);
        return Robolectric.buildActivity(MiniWebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void miniWebShowsPageAndTitleAndClosesOnNavigateBack() {
        MiniWebActivity screen = openMini("道路救援");
        assertEquals(URL, shadowOf(webView(screen)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.titleBar.getVisibility());
        assertNotNull(findViewWithText(screen.titleBar, "道路救援"));
        // A message of any type other than navigateBack must leave the screen open.
        pageSays(screen, "{\"type\":\"other\"}");
        assertFalse(screen.isFinishing());
        pageSays(screen, "{\"type\":\"navigateBack\"}");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyTitleHidesTheBar() {
        // An empty title hides the bar with GONE instead of showing an empty one.
        assertEquals(View.GONE, openMini("").titleBar.getVisibility());
    }

    @Test
    public void telLinkOpensTheDialer() {
        MiniWebActivity screen = openMini("t");
        WebView webView = webView(screen);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel://95588"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95588", dial.getDataString());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals("tel:10086", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void geolocationIsRefusedThenPageReloadsAfterGrant() {
        MiniWebActivity screen = openMini("t");
        WebView webView = webView(screen);
        List<Boolean> answers = new ArrayList<>();
        // The geolocation prompt is answered with allow=false straight away. Meanwhile the screen
        // shows its permission layout and asks Android for location under REQUEST_WEB_PERMISSION.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://help.example",
                (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false), answers);
        assertEquals(View.VISIBLE, screen.permissionLayout.getVisibility());
        assertEquals(RequestCodes.REQUEST_WEB_PERMISSION, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Loading a fragment URL first makes the later reload visible: after the grant, the last
        // loaded URL goes back to URL, not this one.
        webView.loadUrl("https://help.example/rescue#map");
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Results of 0 are PERMISSION_GRANTED. The grant is also recorded on the application, so
        // the screen's own permission check agrees with the result.
        screen.onRequestPermissionsResult(RequestCodes.REQUEST_WEB_PERMISSION, location, new int[]{0, 0});
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, screen.permissionLayout.getVisibility());
    }

    /** The page asks for camera and microphone at once; each request gets one answer. */
    @Test
    public void cameraAndMicrophoneAreAskedOneAtATime() {
        MiniWebActivity screen = openMini("t");
        WebView webView = webView(screen);
        List<String> answers = new ArrayList<>();
        // The same request object is reused for all three asks. The answers list records deny, or
        // the granted resources joined by a comma.
        PermissionRequest request = pageRequest(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        webView.loadUrl(URL + "#camera");
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertEquals(List.of("deny"), answers);
        // The refusal does not reload by itself; the fragment URL stays until the user grants.
        assertEquals(URL + "#camera", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.permissionLayout.getVisibility());
        // Only the camera is asked for at first, even though the page wanted both resources.
        userGrants(screen, Manifest.permission.CAMERA);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // On the second ask, with the camera now held, the page is refused again and a dialog for
        // the microphone alone follows.
        webView.loadUrl(URL + "#microphone");
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertEquals(List.of("deny", "deny"), answers);
        assertEquals(URL + "#microphone", shadowOf(webView).getLastLoadedUrl());
        userGrants(screen, Manifest.permission.RECORD_AUDIO);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // With both permissions held, the request is granted for both resources, in the order the
        // page listed them.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertEquals(List.of("deny", "deny", PermissionRequest.RESOURCE_VIDEO_CAPTURE + "," + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    /** The one permission dialog showing asks for permission, and the user grants it. */
    private static void userGrants(Activity screen, String permission) {
        // Robolectric records requestPermissions as a started activity. Its names extra must hold
        // exactly the one permission, and receiveResult hands the grant back to the screen as that
        // dialog's result.
        ShadowActivity.IntentForResult dialog = shadowOf(screen).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{permission}, dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Granting on the application first keeps checkSelfPermission consistent with the result
        // the dialog returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        shadowOf(screen).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void webActivityShowsPageAndTitleAndClosesOnNavigateBack() {
        // WebActivity is started directly with url and title extras, not through a start helper.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", URL).putExtra("title", "帮助");
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(URL, shadowOf(screen.webView).getLastLoadedUrl());
        assertNotNull(findViewWithText(screen.titleBar, "帮助"));
        pageSays(screen, "{\"type\":\"navigateBack\"}");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webActivityBackWalksTheHistoryBeforeClosing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", URL);
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // the page was loaded, then the user followed a link
        shadowOf(screen.webView).pushEntryToHistory(URL);
        shadowOf(screen.webView).pushEntryToHistory(URL + "/step2");
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}

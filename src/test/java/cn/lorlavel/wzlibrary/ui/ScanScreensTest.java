/*
 * Tests the three capture screens that WzActivity opens for the page's scan messages. Each test
 * posts the message and builds the started screen from its intent with open. It then feeds a photo
 * straight into the screen's upload step, a QR code whose text the local ApiServer takes as what
 * it recognised: "NO1" matches the order and other text does not. await then waits until the reply
 * reaches the main page's WebView, an error state shows, or a manual-review dialog opens. setUp
 * and tearDown start and stop the server and WzActivity around every test, and the screen is torn
 * down first.
 */
package cn.lorlavel.wzlibrary.ui;

import static cn.lorlavel.wzlibrary.PageTestSupport.await;
import static cn.lorlavel.wzlibrary.PageTestSupport.clickText;
import static cn.lorlavel.wzlibrary.PageTestSupport.codePhoto;
import static cn.lorlavel.wzlibrary.PageTestSupport.idle;
import static cn.lorlavel.wzlibrary.PageTestSupport.lastJavascript;
import static cn.lorlavel.wzlibrary.PageTestSupport.launchWzActivity;
import static cn.lorlavel.wzlibrary.PageTestSupport.pageSays;
import static cn.lorlavel.wzlibrary.PageTestSupport.startApiServer;
import static cn.lorlavel.wzlibrary.PageTestSupport.stopApiServer;
import static cn.lorlavel.wzlibrary.PageTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.WzActivity;

import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/**
 * The page's "scanOilPic", "scanDashBoardPic" and "scanPlateNumber": the screen opens, a photo
 * (a QR code the stand-in server "reads") enters at the step after the capture, goes to the
 * stand-in server, and the verdict ends in the page's callback or in a retake.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanScreensTest {

    /**
     * uploadTimes 2 allows one failed upload before the second failure leads to manual review.
     * requestData is itself a JSON string holding orderNo NO1.
     */
    private static final String OIL = "\"type\":\"scanOilPic\",\"orderPrice\":\"12345\",\"unitPrice\":\"750\","
            + "\"oilLiter\":\"16.46\",\"oilTypeStr\":\"升\",\"uploadTimes\":2,\"requestData\":\"{\\\"orderNo\\\":\\\"NO1\\\"}\"";
    /**
     * With uploadTimes 1 the first mismatch already leads to manual review. The token is left out
     * of both strings so a test can append it, or omit it to see the refusal.
     */
    private static final String PLATE = "\"type\":\"scanPlateNumber\",\"plateNumber\":\"沪A12345\",\"uploadTimes\":1,"
            + "\"requestData\":\"{\\\"orderNo\\\":\\\"NO1\\\"}\"";

    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ActivityController<WzActivity> controller;
    /**
     * The screen built by open, kept so tearDown can destroy it before WzActivity.
     */
    private ActivityController<? extends Activity> screen;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        server = startApiServer();
        // Camera and storage permissions are granted up front so the screens start without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = launchWzActivity("home", null);
        web = webView(controller.get());
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // WzActivity is destroyed after the screen, and the server is stopped last, once nothing
        // can still call it.
        controller.pause().stop().destroy();
        stopApiServer(server);
    }

    @Test
    public void matchingReceiptReachesThePage() throws Exception {
        ScanOilPicActivity oil = open(ScanOilPicActivity.class, OIL + ",\"token\":\"t1\"");
        // The prices arrive in hundredths: orderPrice 12345 shows as "123.45" and unitPrice 750 as
        // "7.50".
        assertEquals("123.45", oil.amountText.getText().toString());
        assertEquals("7.50", oil.unitPriceText.getText().toString());
        // The photo enters at uploadPicture, the step after the capture, since there is no camera
        // here.
        oil.uploadPicture(photo("NO1"));
        await(() -> lastJavascript(web).contains("scanOilPicData"));
        assertTrue(oil.isFinishing());
        // A match on the first try sends no imgCode, because no manual review took place.
        assertFalse(lastJavascript(web).contains("imgCode"));
    }

    @Test
    public void receiptFailingTwiceGoesToManualReviewWithEveryFileCode() throws Exception {
        ScanOilPicActivity oil = open(ScanOilPicActivity.class, OIL + ",\"token\":\"t1\"");
        oil.uploadPicture(photo("NO2"));
        // After the first failure only the tip shows, in the error colour, with no dialog yet,
        // since one upload is left.
        await(() -> oil.tipText.getVisibility() == View.VISIBLE);
        assertEquals("数据校验失败，重新拍照", oil.tipText.getText().toString());
        assertEquals(app.getColor(R.color.error_color), oil.tipText.getCurrentTextColor());
        assertTrue(oil.dialog == null);
        // Retake hides the tip and shows the camera preview again.
        oil.findViewById(R.id.tv_scan_re_take).performClick();
        assertEquals(View.VISIBLE, oil.previewView.getVisibility());
        assertEquals(View.GONE, oil.tipText.getVisibility());

        oil.uploadPicture(photo("NO3"));
        // The second failure uses up uploadTimes, so the manual-review dialog opens instead.
        await(() -> oil.dialog != null && oil.dialog.isShowing());
        // One file code is kept for each upload, in order.
        assertEquals(2, oil.fileCodes.size());
        assertTrue(clickText(oil.dialog.getWindow().getDecorView(), "确定"));
        idle();
        assertTrue(lastJavascript(web), lastJavascript(web).contains("scanOilPicData"));
        // imgCode joins every file code with commas, oldest first: codes 11 and 12 would give
        // "11,12".
        assertTrue(lastJavascript(web), lastJavascript(web).contains("\"imgCode\":\"" + oil.fileCodes.get(0) + "," + oil.fileCodes.get(1) + "\""));
        assertTrue(oil.isFinishing());
    }

    @Test
    public void dashBoardReadingAfterARetakeReachesThePage() throws Exception {
        ScanDashBoardActivity dash = open(ScanDashBoardActivity.class, "\"type\":\"scanDashBoardPic\",\"token\":\"t1\"");
        // A photo with no reading gets the dashboard error text and the error bottom bar.
        dash.uploadImage(photo("no reading"));
        await(() -> dash.tv_scan_tip.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.scan_dash_error), dash.tv_scan_tip.getText().toString());
        assertEquals(View.VISIBLE, dash.rl_bottom_error.getVisibility());
        dash.findViewById(R.id.tv_re_take).performClick();
        assertEquals(View.VISIBLE, dash.rl_bottom_def.getVisibility());

        // The server reads odo 123456 and adblue 45 from this text; the odometer field then shows
        // the value and is locked.
        dash.uploadImage(photo("ODO 123456 ADBLUE 45"));
        await(() -> dash.tv_confirm.getVisibility() == View.VISIBLE);
        assertEquals("123456", dash.et_odo.getText().toString());
        assertFalse(dash.et_odo.isEnabled());
        dash.findViewById(R.id.tv_confirm).performClick();
        // idle runs the posted page call before the checks.
        idle();
        assertTrue(lastJavascript(web), lastJavascript(web).contains("scanDashBoardData"));
        assertTrue(lastJavascript(web), lastJavascript(web).contains("\"odo\":\"123456\",\"adblue\":\"45\""));
    }

    /** No camera here: binding fails, and the flash and shutter then do nothing. */
    @Test
    public void flashAndShutterWithoutACameraDoNothing() throws Exception {
        ScanDashBoardActivity dash = open(ScanDashBoardActivity.class, "\"type\":\"scanDashBoardPic\",\"token\":\"t1\"");
        // Waiting for the "相机启动失败" toast makes sure binding has failed before the taps.
        await(() -> "相机启动失败".equals(ShadowToast.getTextOfLatestToast()));
        dash.findViewById(R.id.ll_flash_lamp).performClick();
        dash.findViewById(R.id.iv_take_photo).performClick();
        // flashOn stays false, so the flash tap found no camera to switch.
        assertFalse(dash.flashOn);
    }

    @Test
    public void matchingPlateReachesThePage() throws Exception {
        ScanPlateNumberActivity plate = open(ScanPlateNumberActivity.class, PLATE + ",\"token\":\"t1\"");
        // processCapturedImage is the plate screen's entry after the capture.
        plate.processCapturedImage(photo("沪A12345"));
        await(() -> lastJavascript(web).contains("scanPlateNumData"));
        // The recognised plate is shown before the screen finishes.
        assertEquals("沪A12345", plate.newPlateText.getText().toString());
        assertTrue(plate.isFinishing());
    }

    @Test
    public void wrongPlateOnTheLastTryAsksForManualReview() throws Exception {
        ScanPlateNumberActivity plate = open(ScanPlateNumberActivity.class, PLATE + ",\"token\":\"t1\"");
        plate.processCapturedImage(photo("沪B99999"));
        await(() -> plate.dialog != null && plate.dialog.isShowing());
        // On the last try a wrong plate shows the retake option and the plate in the error colour,
        // and the dialog asks for manual review.
        assertEquals(View.VISIBLE, plate.reTakeText.getVisibility());
        assertEquals(app.getColor(R.color.error_color), plate.newPlateText.getCurrentTextColor());
        assertTrue(clickText(plate.dialog.getWindow().getDecorView(), "确定"));
        idle();
        // With a single upload, imgCode holds one file code and no comma.
        assertTrue(lastJavascript(web), lastJavascript(web).contains("\"imgCode\":\"" + plate.fileCodes.get(0) + "\""));
    }

    @Test
    public void refusedTokenClosesTheScreenAndSendsThePageToLogin() throws Exception {
        // PLATE carries no token here, so the server refuses the upload and the page is sent to
        // login.
        ScanPlateNumberActivity plate = open(ScanPlateNumberActivity.class, PLATE);
        plate.processCapturedImage(photo("沪A12345"));
        await(() -> lastJavascript(web).contains("loginBack"));
        assertTrue(plate.isFinishing());
    }

    /** Posts the page's message and opens the screen WzActivity started. */
    private <T extends Activity> T open(Class<T> type, String fields) {
        // The fields are wrapped in braces to form the page's message.
        pageSays(web, "{" + fields + "}");
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The started intent must name the expected screen before it is built and set up.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        screen = started;
        return started.get();
    }

    private static Uri photo(String text) throws Exception {
        // A 400x400 QR code saved as a JPEG in the cache folder, passed as a file Uri.
        return Uri.fromFile(codePhoto(BarcodeFormat.QR_CODE, text, 400, 400));
    }
}

/*
 * Walks the page's "selectImage" request from the permission answer and the photo sheet, through
 * the gallery, in-app camera and crop results, to the upload on the local ApiServer and the call
 * back to the page. Each test starts a WzActivity and writes one 800x600 grey JPEG whose EXIF
 * orientation says rotate 90 degrees, so an upright upload is 600 wide and 800 high. Results of
 * started activities are handed back with receiveResult. awaitUpload reads the fileCode named in
 * the page's last call and decodes the stored file, so the test can check its size and, through
 * the bright pixels in its bottom-left quarter, the watermark.
 */
package cn.lorlavel.wzlibrary.ui;

import static cn.lorlavel.wzlibrary.PageTestSupport.await;
import static cn.lorlavel.wzlibrary.PageTestSupport.clickText;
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
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.WzActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.UriUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.yalantis.ucrop.UCropActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import unnamed.FileUtil;

/**
 * The page's "selectImage" through the photo sheet, the gallery / in-app camera / crop results,
 * and the upload to the local stand-in server, until the page is called back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePhotoTest {

    // Each test starts later than the last: PictureSelector and ClickGuard keep the last tap time
    // in statics, while the clock starts anew with each test.
    private static int runs;

    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ActivityController<WzActivity> controller;
    private WzActivity wz;
    private WebView web;
    /**
     * The test photo, written in setUp to the app's capture file and read by every pick.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        server = startApiServer();
        // Test n moves the clock on by n seconds, so every test begins later than the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(++runs));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = launchWzActivity("t1", null);
        wz = controller.get();
        web = webView(wz);
        // An 800x600 grey photo whose EXIF says it was taken turned 90 degrees.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        // The photo goes to the file that FileUtil.createCaptureFile gives for the app.
        photo = FileUtil.createCaptureFile(app);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Only the EXIF tag changes; the pixels stay 800x600.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the server is stopped.
        controller.pause().stop().destroy();
        stopApiServer(server);
    }

    @Test
    public void galleryPhotoIsUploadedUprightAndReachesThePage() throws Exception {
        pickFromGallery("\"token\":\"t1\"");
        BufferedImage uploaded = awaitUpload();
        // 600x800 shows that the EXIF turn was applied: the 800x600 pixels were rotated by 90
        // degrees.
        assertEquals(600, uploaded.getWidth());
        assertEquals(800, uploaded.getHeight());
        // There are no bright pixels where the watermark would go, since isAddTag was not sent.
        assertEquals(0, brightPixelsBottomLeft(uploaded));
    }

    @Test
    public void undecodablePictureIsReportedAndNotUploaded() throws Exception {
        // The capture file is overwritten with text, so decoding it fails.
        Files.write(photo.toPath(), "not a picture".getBytes());
        pickFromGallery("\"token\":\"t1\"");
        await(() -> "图片处理失败".equals(ShadowToast.getTextOfLatestToast()));
        // No "imageURL" in the last call means no upload result reached the page.
        assertFalse(lastJavascript(web).contains("imageURL"));
    }

    @Test
    public void addTagWatermarksThePhotoOnceLocated() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off so no real fix can arrive and only the fix handed in below
        // counts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Only the message is posted here; the permissions are answered later, after the address
        // has arrived.
        postSelectImage("\"isAddTag\":true,\"token\":\"t1\"");
        // AMap cannot locate here: the fix is handed to WzActivity's AMap listener, as AMap would.
        AMapLocation fix = new AMapLocation(LocationManager.GPS_PROVIDER);
        fix.setErrorCode(0);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        fix.setProvince("浙江省");
        fix.setCity("杭州市");
        fix.setDistrict("西湖区");
        fix.setStreet("文三路");
        fix.setNumber("1号");
        // locationListener is private, so it is reached by reflection.
        Field listener = WzActivity.class.getDeclaredField("locationListener");
        listener.setAccessible(true);
        ((AMapLocationListener) listener.get(wz)).onLocationChanged(fix);
        // The address reaches the page before the photo is picked.
        await(() -> lastJavascript(web).contains("poiName"));
        answerPermissions();
        pickFromSheet();
        // Bright pixels in the bottom-left quarter show that the watermark text was drawn.
        assertTrue(brightPixelsBottomLeft(awaitUpload()) > 0);
    }

    @Test
    public void refusedTokenSendsThePageToLogin() throws Exception {
        // With an empty token the server refuses the upload, and the page is sent to login.
        pickFromGallery("\"token\":\"\"");
        await(() -> lastJavascript(web).contains("loginBack"));
    }

    @Test
    public void inAppCameraPhotoIsUploadedAfterConfirm() throws Exception {
        selectImage("\"token\":\"t1\"");
        // The "拍摄" entry starts CameraActivity for a result.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍摄");
        ShadowActivity.IntentForResult request = shadowOf(wz).getNextStartedActivityForResult();
        ActivityController<CameraActivity> cameraController = Robolectric.buildActivity(CameraActivity.class, request.intent).setup();
        CameraActivity camera = cameraController.get();
        // What the capture callback does once CameraX has saved a photo (no camera here): keep
        // its uri and open the preview.
        Uri shot = UriUtils.file2Uri(photo);
        // outputUri is private, so it is set by reflection.
        Field output = CameraActivity.class.getDeclaredField("outputUri");
        output.setAccessible(true);
        output.set(camera, shot);
        CameraPreviewActivity.startPreview(camera, shot);
        ActivityController<CameraPreviewActivity> preview = Robolectric.buildActivity(CameraPreviewActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup();
        // Confirm in the preview is expected to finish CameraActivity with its result.
        preview.get().findViewById(R.id.tv_confirm).performClick();
        assertTrue(camera.isFinishing());
        // The camera's result code and intent are passed back to WzActivity by hand.
        shadowOf(wz).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Height 800 shows that the camera photo was turned upright as well.
        assertEquals(800, awaitUpload().getHeight());
        // Both screens are destroyed so they do not outlive the test.
        preview.destroy();
        cameraController.destroy();
    }

    @Test
    public void cropKeepsTheCentredSquare() throws Exception {
        selectImage("\"token\":\"t1\"");
        // cropPhoto is called directly with the test photo's Uri after selectImage.
        wz.cropPhoto(UriUtils.file2Uri(photo));
        ShadowActivity.IntentForResult request = shadowOf(wz).getNextStartedActivityForResult();
        // UCropActivity is only created, and its result code and intent are read as they stand
        // after create.
        Activity crop = Robolectric.buildActivity(UCropActivity.class, request.intent).create().get();
        shadowOf(wz).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        BufferedImage uploaded = awaitUpload();
        assertEquals(600, uploaded.getWidth());
        // The upright 600x800 image cut to its centred square gives 600x600.
        assertEquals(600, uploaded.getHeight());
    }

    private void postSelectImage(String fields) {
        // The fields follow the type inside one message object.
        pageSays(web, "{\"type\":\"selectImage\"," + fields + "}");
    }

    private void selectImage(String fields) {
        postSelectImage(fields);
        answerPermissions();
    }

    /** Grants what the last permission request asked (the test holds them all already). */
    private void answerPermissions() {
        ShadowActivity.PermissionsRequest asked = shadowOf(wz).getLastRequestedPermission();
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The answer goes to onRequestPermissionsResult with the request's own code and
        // permissions, and idle then runs what it posts.
        wz.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
    }

    private void pickFromGallery(String fields) {
        selectImage(fields);
        pickFromSheet();
    }

    private void pickFromSheet() {
        // The "从手机相册选择" entry starts the picker for a result.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从手机相册选择");
        ShadowActivity.IntentForResult request = shadowOf(wz).getNextStartedActivityForResult();
        // The picker's answer is built by hand: one LocalMedia whose real path is the test photo,
        // wrapped by PictureSelector.putIntentResult.
        LocalMedia media = new LocalMedia();
        media.setRealPath(photo.getAbsolutePath());
        shadowOf(wz).receiveResult(request.intent, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media))));
    }

    /** Waits for "imageURL" and returns the upload it names, as the server stored it. */
    private BufferedImage awaitUpload() throws Exception {
        await(() -> lastJavascript(web).contains("imageURL"));
        // The pattern takes the digits after "fileCode" and any quotes, colon or spaces between
        // them: "fileCode":"42" gives 42.
        Matcher code = Pattern.compile("fileCode\\W+(\\d+)").matcher(lastJavascript(web));
        assertTrue(lastJavascript(web), code.find());
        // That code names the file the server stored for the upload.
        return ImageIO.read(server.storedFile(code.group(1)));
    }

    /** Near-white pixels in the bottom-left quarter, where the watermark's text goes. */
    private static int brightPixelsBottomLeft(BufferedImage image) {
        int count = 0;
        // The loop covers rows from three quarters down to the bottom and the left half of the
        // columns: for a 600x800 image that is y 600–799 and x 0–299.
        for (int y = image.getHeight() * 3 / 4; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth() / 2; x++) {
                // Only the low byte, blue, is compared; the grey background at 136 stays under
                // 220, while white text goes over.
                if ((image.getRGB(x, y) & 0xff) > 220) count++;
            }
        }
        return count;
    }
}

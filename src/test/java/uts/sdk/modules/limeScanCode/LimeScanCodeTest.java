/*
 * Checks BarcodeScannerUtil's helpers and TouchEventListener directly, with no camera involved. ML
 * Kit Barcode objects are built over a dynamic proxy of BarcodeSource, so each test decides what
 * the engine returned. The touch test spaces its MotionEvents with Thread.sleep, and with idle,
 * which advances the main looper. It then compares the event names the listener reports against
 * the expected sequence.
 */
package uts.sdk.modules.limeScancode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import io.dcloud.uts.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uts.sdk.modules.UtsHostTestBase;

@RunWith(RobolectricTestRunner.class)
public class LimeScanCodeTest extends UtsHostTestBase {

    /** An ML Kit Barcode as its engine would hand it back. */
    private static Barcode barcode(int format, String rawValue, Rect box, Point... corners) {
        // Pairs of a method name and its return value. The proxy looks up the called method's name
        // and returns the element after it, or null for any method not listed.
        Object[] answers = {"getFormat", format, "getRawValue", rawValue, "getBoundingBox", box, "getCornerPoints", corners};
        return new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[]{BarcodeSource.class}, (proxy, method, args) -> {
                    int i = Arrays.asList(answers).indexOf(method.getName());
                    return i < 0 ? null : answers[i + 1];
                }));
    }

    @Test
    public void barcodesBecomeAlignedResultLists() {
        Point[] corners = {new Point(10, 20), new Point(110, 20), new Point(110, 70), new Point(10, 70)};
        // The middle barcode has no raw value and is dropped from every list. The remaining lists
        // stay index-aligned, so one code's content, type, bounds and points share an index.
        LimeScanCodePhotoResult result = BarcodeScannerUtil.Companion.processBarcodeResults(Arrays.asList(
                barcode(Barcode.FORMAT_QR_CODE, "https://example.com", new Rect(10, 20, 110, 70), corners),
                barcode(Barcode.FORMAT_EAN_13, null, new Rect(0, 0, 5, 5), corners),
                barcode(Barcode.FORMAT_EAN_13, "6901234567892", new Rect(0, 0, 40, 20), corners)), "/a.png");

        assertEquals(Arrays.asList("https://example.com", "6901234567892"), result.getContents());
        // EAN-13 is reported as barCode and the QR code as qrCode.
        assertEquals(Arrays.asList("qrCode", "barCode"), result.getTypes());
        // Bounds come from the bounding box. For Rect(10,20,110,70): width is 110-10=100, height
        // is 70-20=50, centre x is (10+110)/2=60 and centre y is (20+70)/2=45.
        assertEquals("{\"width\":100,\"height\":50,\"centerX\":60,\"centerY\":45}", JSON.INSTANCE.stringify(result.getBounds().get(0)));
        // Corner points become [x,y] pairs, in the order the Barcode returned them.
        assertEquals("[[10,20],[110,20],[110,70],[10,70]]", JSON.INSTANCE.stringify(result.getPoints().get(0)));
        assertEquals("/a.png", result.getImageUrl());
    }

    @Test
    public void defaultScannerLooksForFourFormats() {
        // The comparison relies on BarcodeScannerOptions being equal when built with the same
        // formats.
        assertEquals(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_EAN_13, Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODABAR).build(),
                BarcodeScannerUtil.Companion.createDefaultOptions());
    }

    @Test
    public void checkPermissionsResolvesHeldOrTheUsersAnswer() {
        List<Object> answers = new ArrayList<>();
        grant(Manifest.permission.CAMERA);
        // The camera is already held, so this check resolves true without showing a dialog.
        BarcodeScannerUtil.Companion.checkPermissions("camera", null).then(answer -> {
            answers.add(answer);
            return kotlin.Unit.INSTANCE;
        });
        // Any other type asks for the images; the app targets 33+, so READ_MEDIA_IMAGES.
        BarcodeScannerUtil.Companion.checkPermissions("album", host).then(answer -> {
            answers.add(answer);
            return kotlin.Unit.INSTANCE;
        });
        assertEquals("android.permission.READ_MEDIA_IMAGES", shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing the images makes the second check resolve false. answers keeps the order in
        // which the checks resolved.
        answerPermissions(false);

        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void resourcePathsMapToLocalFiles() {
        assertNull(BarcodeScannerUtil.Companion.getResourcePath("https://example.com/a.png"));
        assertEquals("/sdcard/a.png", BarcodeScannerUtil.Companion.getResourcePath("file:///sdcard/a.png"));
        assertEquals(new File(app.getCacheDir(), "a.png").getPath(), BarcodeScannerUtil.Companion.getResourcePath("unifile://cache/a.png"));
        assertEquals(new File(app.getFilesDir(), "static/a.png").getPath(), BarcodeScannerUtil.Companion.getResourcePath("static/a.png"));
    }

    private final List<String> events = new ArrayList<>();
    /**
     * Records event names, adding the direction from the detail map to each swipe, so one list
     * shows the whole gesture sequence.
     */
    private final TouchEventListener touch = new TouchEventListener((name, event, detail) -> {
        events.add(name.equals("swipe") ? "swipe " + detail.get("direction") : name);
        return kotlin.Unit.INSTANCE;
    });

    private void touch(int action, float x, float y) {
        // Each event is stamped with the current uptime as both its down time and its event time,
        // and is sent with a fresh View.
        long now = SystemClock.uptimeMillis();
        touch.onTouch(new View(app), MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchesBecomeClickDoubleClickLongPressAndSwipe() throws Exception {
        // A 60 ms press then release gives click. A second tap 5 ms later gives doubleClick,
        // reported between its touchStart and touchEnd.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        Thread.sleep(60);
        touch(MotionEvent.ACTION_UP, 50, 50);
        Thread.sleep(5);
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertEquals(Arrays.asList("touchStart", "touchEnd", "click", "touchStart", "doubleClick", "touchEnd"), events);

        events.clear();
        // The 310 ms pause separates the next gesture from the taps above.
        Thread.sleep(310);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A move of 45 px right and 10 px down is reported as swipe right, before touchMove. No
        // longPress follows during the 800 ms idle after the move.
        touch(MotionEvent.ACTION_MOVE, 145, 110);
        idle(800);
        assertEquals(Arrays.asList("touchStart", "swipe right", "touchMove"), events);

        events.clear();
        Thread.sleep(310);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Holding still for 800 ms of looper time gives longPress. The later 50 px move downward
        // is still reported as swipe down.
        idle(800);
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        assertEquals(Arrays.asList("touchStart", "longPress", "swipe down", "touchMove"), events);
    }
}

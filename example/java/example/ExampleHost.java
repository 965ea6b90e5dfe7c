/*
 * Runs several uni-app plug-in entry functions in one Robolectric test, with the test playing the
 * host. A HostActivity is built and stored as UTSAndroid's activity, and the application is stored
 * as its context, before the first plug-in call. Each call gets callbacks that print their
 * arguments as JSON. Between calls the test supplies what a device would: it reads the intent a
 * launch started, writes a QR picture for the scan screen, replays that screen's result into the
 * host, and simulates GPS fixes. After asynchronous steps the main looper is idled so posted work
 * runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.hmsscankit.ScanKitActivity;

import io.dcloud.uts.JSON;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSArrayKt;
import io.dcloud.uts.UTSCallback;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import uts.sdk.modules.limeScan.ScanCodeOptionJSONObject;
import uts.sdk.modules.limeScancode.BarcodeScannerUtil;
import uts.sdk.modules.limeScancode.TouchEventListener;
import uts.sdk.modules.wzytSdk.WzOptionsJSONObject;
import uts.sdk.modules.xtfGpslocation.LocDataJSONObject;

/**
 * The uni-app host's part, run under Robolectric: a page activity handed to the io.dcloud.uts
 * stand-in, which calls each plug-in's entry function and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The page's activity: passes its results and permission answers to the runtime. */
    public static class HostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Robolectric's receiveResult ends up here, so forwarding to the runtime is how a
            // replayed scan result reaches the plug-in that started the screen.
            UTSAndroid.dispatchActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Permission answers take the same route to the runtime as activity results.
            UTSAndroid.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The returned callback prints the given name followed by the JSON of all its arguments, and
     * returns null as its result.
     */
    private static UTSCallback print(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                System.out.println(name + " " + JSON.INSTANCE.stringify(args));
                return null;
            }
        };
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs each task due in that span;
        // idle(0) runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so plug-ins can start
        // activities from it.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        UTSAndroid.appContext = RuntimeEnvironment.getApplication();
        UTSAndroid.uniActivity = host;
        // The user has allowed the camera, pictures and location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_FINE_LOCATION);

        WzOptionsJSONObject wz = new WzOptionsJSONObject();
        wz.setEnv("UAT");
        wz.setAmapKey_Android("amap-key");
        wz.setToken("user-token");
        wz.setSuccess(print("wzSDKLaunchByJs success"));
        wz.setFail(print("wzSDKLaunchByJs fail"));
        uts.sdk.modules.wzytSdk.IndexKt.wzSDKLaunchByJs(wz);
        // Takes the oldest intent started from host. If wzSDKLaunchByJs started none, this is null
        // and the next line throws.
        Intent started = shadowOf(host).getNextStartedActivity();
        System.out.println("  started " + started.getComponent().getClassName() + " token=" + started.getStringExtra("key_token"));

        // The scanner's camera sees a QR code.
        BitMatrix matrix = new QRCodeWriter().encode("https://example.com/pay?id=7", BarcodeFormat.QR_CODE, 240, 240);
        // Copies the 240 by 240 matrix one pixel per module: set modules become black, the rest
        // white.
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Written as PNG, where the quality argument of 100 has no effect because PNG is lossless.
        File picture = new File(host.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The scan screen built below takes this path as the picture its camera saw.
        ScanKitActivity.cameraPicture = picture.getPath();
        ScanCodeOptionJSONObject scan = new ScanCodeOptionJSONObject();
        // The requested scan types form a UTS array whose only entry is "qrCode".
        scan.setScanType(UTSArrayKt._uA("qrCode"));
        scan.setSuccess(print("scanCodeByJs success"));
        scan.setFail(print("scanCodeByJs fail"));
        uts.sdk.modules.limeScan.IndexKt.scanCodeByJs(scan);
        // scanCodeByJs started a screen for result. That intent is replayed into a ScanKitActivity
        // taken only through create(), and whatever result it set there is handed back to host.
        ShadowActivity.IntentForResult scanning = shadowOf(host).getNextStartedActivityForResult();
        ScanKitActivity screen = Robolectric.buildActivity(ScanKitActivity.class, scanning.intent).create().get();
        shadowOf(host).receiveResult(scanning.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // A 50 ms idle lets callbacks posted with a delay after the result run.
        idle(50);

        // The location service has a last fix, then a live one.
        LocationManager locationManager = host.getSystemService(LocationManager.class);
        // The GPS provider is enabled before the first simulated fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        // Stores this as the last known fix before startsByJs runs, so a last fix already exists
        // when tracking starts.
        shadowOf(locationManager).simulateLocation(fix);
        uts.sdk.modules.xtfGpslocation.IndexKt.startsByJs(new LocDataJSONObject(), print("startsByJs"));
        idle(0);
        // The same Location object is changed and simulated again as a live update: latitude
        // 39.9100, speed 3.5 m/s.
        fix.setLatitude(39.9100);
        fix.setSpeed(3.5f);
        shadowOf(locationManager).simulateLocation(fix);
        idle(0);
        uts.sdk.modules.xtfGpslocation.IndexKt.getLastLocationsByJs(print("getLastLocationsByJs"));
        idle(0);

        // The camera was granted at the top of run, so this check runs against a granted
        // permission.
        BarcodeScannerUtil.Companion.checkPermissions("camera", null).then(granted -> {
            System.out.println("checkPermissions camera " + granted);
            return Unit.INSTANCE;
        });

        TouchEventListener touch = new TouchEventListener((event, motion, detail) -> {
            System.out.println("TouchEventListener " + event);
            return Unit.INSTANCE;
        });
        long down = SystemClock.uptimeMillis();
        // A press at (20, 20): the down event and the up event share downTime, and the up's
        // eventTime is down + 80, so by event time the press lasts 80 ms.
        touch.onTouch(new View(host), MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Lets 80 ms of wall time pass between the two calls as well.
        Thread.sleep(80);
        touch.onTouch(new View(host), MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 20, 20, 0));
    }
}

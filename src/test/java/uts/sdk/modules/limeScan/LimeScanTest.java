package uts.sdk.modules.limeScan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.hmsscankit.ScanKitActivity;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSArrayKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import uts.sdk.modules.UtsHostTestBase;

@RunWith(RobolectricTestRunner.class)
public class LimeScanTest extends UtsHostTestBase {

    private void scan(BarcodeFormat format, String text, String... scanType) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File picture = new File(app.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScanKitActivity.cameraPicture = picture.getPath();

        ScanCodeOptionJSONObject options = new ScanCodeOptionJSONObject();
        options.setScanType(UTSArrayKt._uA(scanType));
        options.setSuccess(callback("success"));
        options.setFail(callback("fail"));
        IndexKt.scanCodeByJs(options);
    }

    /** The scan screen runs and its result reaches the host activity. */
    private void runScanScreen() {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ScanKitActivity screen = Robolectric.buildActivity(ScanKitActivity.class, started.intent).create().get();
        UTSAndroid.dispatchActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(50);
    }

    @Test
    public void scanCodeReportsTheCodeAndItsTypeName() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        scan(BarcodeFormat.QR_CODE, "https://example.com/pay?id=7", "qrCode", "qrCode", "pdf417");
        runScanScreen();

        ScanCodeSuccessCallbackResult result = (ScanCodeSuccessCallbackResult) calls.get(0)[1];
        assertEquals("https://example.com/pay?id=7", result.getResult());
        assertEquals("QR_CODE", result.getScanType());
    }

    @Test
    public void unknownTypeNamesLeaveEveryKindAccepted() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        scan(BarcodeFormat.EAN_13, "6901234567892", "ean13");
        runScanScreen();

        ScanCodeSuccessCallbackResult result = (ScanCodeSuccessCallbackResult) calls.get(0)[1];
        assertEquals("6901234567892", result.getResult());
        assertEquals("EAN_13", result.getScanType());
    }

    @Test
    public void aCodeOfAnotherKindIsNotReported() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        scan(BarcodeFormat.EAN_13, "6901234567892", "qrCode");
        runScanScreen();

        assertEquals(0, calls.size());
    }

    @Test
    public void refusedPermissionsFailWithTheRefusedList() throws Exception {
        scan(BarcodeFormat.QR_CODE, "x", "qrCode");
        answerPermissions(false);

        assertEquals("fail", calls.get(0)[0]);
        assertEquals("[\"android.permission.CAMERA\",\"android.permission.READ_EXTERNAL_STORAGE\"]",
                ((GeneralCallbackResult) calls.get(0)[1]).getErrMsg());
        assertEquals(1, calls.size());
    }
}

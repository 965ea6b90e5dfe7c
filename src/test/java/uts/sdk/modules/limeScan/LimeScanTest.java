/*
 * Drives the scanCodeByJs plug-in entry from options to callbacks, with ScanKitActivity reading a
 * generated code picture from its static cameraPicture field. scan fills the options and records
 * the success, fail and complete callbacks in calls. scanThroughTheScreen grants the permissions
 * and builds the scan activity from the intent the host started for a result. It then feeds that
 * activity's result back through UTSAndroid.dispatchActivityResult. Each test expects success or
 * fail as the first call and complete as the second.
 */
package uts.sdk.modules.limeScan;

import static cn.lorlavel.wzlibrary.PageTestSupport.codePhoto;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.zxing.BarcodeFormat;
import com.huawei.hms.hmsscankit.ScanKitActivity;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSArrayKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import uts.sdk.modules.UtsHostTestBase;

@RunWith(RobolectricTestRunner.class)
public class LimeScanTest extends UtsHostTestBase {

    private void scan(BarcodeFormat format, String text, String... scanType) throws Exception {
        // The picture is 300 by 200 pixels and holds the given text encoded in the given format.
        // Its path is set before the scan starts, so the scan screen reads it.
        ScanKitActivity.cameraPicture = codePhoto(format, text, 300, 200).getPath();
        ScanCodeOptionJSONObject options = new ScanCodeOptionJSONObject();
        // The type names go in as a UTS array exactly as given, duplicates and unknown names
        // included.
        options.setScanType(UTSArrayKt._uA(scanType));
        options.setSuccess(callback("success"));
        options.setFail(callback("fail"));
        options.setComplete(callback("complete"));
        IndexKt.scanCodeByJs(options);
    }

    /**
     * With the permissions held (Android 13 and later: camera and pictures), the scan screen reads
     * the code and its result reaches the host.
     */
    private void scanThroughTheScreen(BarcodeFormat format, String text, String... scanType) throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        scan(format, text, scanType);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ScanKitActivity screen = Robolectric.buildActivity(ScanKitActivity.class, started.intent).create().get();
        // The screen is only created, so its result code and intent are whatever it set on its
        // own. They are handed back under the request code the host used.
        UTSAndroid.dispatchActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Gives main-thread work 50 ms to run before the recorded calls are read.
        idle(50);
    }

    private void assertScanReported(String code, String typeName) {
        // The complete callback receives the very same result object that success did.
        ScanCodeSuccessCallbackResult result = (ScanCodeSuccessCallbackResult) calls.get(0)[1];
        assertEquals(code, result.getResult());
        assertEquals(typeName, result.getScanType());
        assertEquals("complete", calls.get(1)[0]);
        assertEquals(result, calls.get(1)[1]);
    }

    @Test
    public void scanCodeReportsTheCodeAndItsTypeName() throws Exception {
        // The reported type is the format's constant name, QR_CODE, not the page's qrCode. The
        // repeated qrCode and the pdf417 entry do not stop the match.
        scanThroughTheScreen(BarcodeFormat.QR_CODE, "https://example.com/pay?id=7", "qrCode", "qrCode", "pdf417");
        assertScanReported("https://example.com/pay?id=7", "QR_CODE");
    }

    @Test
    public void unknownTypeNamesLeaveEveryKindAccepted() throws Exception {
        // ean13 is not a recognised name, so every kind stays accepted and the EAN-13 code is
        // still read.
        scanThroughTheScreen(BarcodeFormat.EAN_13, "6901234567892", "ean13");
        assertScanReported("6901234567892", "EAN_13");
    }

    /** The screen finds no code of the kind asked for, and the user leaves it. */
    @Test
    public void leavingTheScannerFailsAndCompletes() throws Exception {
        // Only qrCode is asked for while the picture holds an EAN-13 code. The plug-in reports
        // cancel, and nothing else follows complete.
        scanThroughTheScreen(BarcodeFormat.EAN_13, "6901234567892", "qrCode");
        assertEquals("fail", calls.get(0)[0]);
        assertEquals("cancel", ((GeneralCallbackResult) calls.get(0)[1]).getErrMsg());
        assertEquals("complete", calls.get(1)[0]);
        assertEquals(2, calls.size());
    }

    @Test
    public void refusedPermissionsFailWithTheRefusedList() throws Exception {
        // No grant was made, so scan asks for permissions and waits; answerPermissions(false) then
        // refuses all of them.
        scan(BarcodeFormat.QR_CODE, "x", "qrCode");
        answerPermissions(false);

        assertEquals("fail", calls.get(0)[0]);
        // The refused permissions are reported in errMsg as a JSON array, camera first.
        assertEquals("[\"android.permission.CAMERA\",\"android.permission.READ_MEDIA_IMAGES\"]",
                ((GeneralCallbackResult) calls.get(0)[1]).getErrMsg());
        assertEquals("complete", calls.get(1)[0]);
        assertEquals(2, calls.size());
    }
}

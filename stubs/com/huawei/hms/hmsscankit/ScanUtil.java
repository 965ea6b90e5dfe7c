// Stands in for HUAWEI Scan Kit (com.huawei.hms.hmsscankit.ScanUtil): opens the scan screen
// (ScanKitActivity); its result comes back to the activity's onActivityResult.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {
    /** Result extras: the int result code, and the HmsScan when it is SUCCESS. */
    public static final String RESULT_CODE = "scanResultCode";
    public static final String RESULT = "SCAN_RESULT";
    public static final int SUCCESS = 0;

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanKitActivity.class);
        intent.putExtra(ScanKitActivity.EXTRA_SCAN_TYPES, options.mode);
        activity.startActivityForResult(intent, requestCode);
        return SUCCESS;
    }
}

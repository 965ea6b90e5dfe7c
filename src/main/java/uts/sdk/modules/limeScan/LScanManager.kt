/*
 * Runs one barcode scan through the HMS scan kit and reports it through the caller's callbacks.
 * scanCode first registers an activity-result listener, then asks checkSelfPermission for camera
 * and image access. Once access is granted, it builds analyzer options from the requested formats
 * and launches the scan activity. The scanner's result later reaches the listener, which removes
 * itself and maps the result to success or fail, each followed by complete. A permission refusal
 * or a thrown error also removes the listener and reports fail.
 */
package uts.sdk.modules.limeScan

import android.Manifest
import android.app.Activity
import android.os.Build
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout

/**
 * 扫码功能管理器，使用时要记得和华为扫一扫规定的权限进行配合。
 * 目前只有 defaultMode 会启动扫码，multiProcessorMode 暂无实现。
 */
open class LScanManager : HMScanManager {

    private var creator: HmsScanAnalyzerOptions.Creator? = null

    /**
     * Handle of the pending result-processing timeout, -1 before any result arrives.
     */
    private var timer: Number = -1;

    override fun scanCode(options: ScanCodeOption) {
        // Every outcome ends in complete, with the result that success or fail received.
        val success = fun(result: ScanCodeSuccessCallbackResult) {
            options.success?.invoke(result)
            options.complete?.invoke(result)
        }
        val fail = fun(result: GeneralCallbackResult) {
            options.fail?.invoke(result)
            options.complete?.invoke(result)
        }
        try {
            // Registered before the permission check so it is in place when the scan activity
            // returns; it stays until a result is handled or an error path removes it.
            UTSAndroid.onAppActivityResult { requestCode, resultCodeObj, data ->

                val resultCode = resultCodeObj as Int;

                // Debounces results: if two activity results arrive within 50 ms, the earlier
                // timeout is cancelled and only the later result is reported.
                clearTimeout(timer)
                // 定义 setTimeout 的回调函数
                timer = setTimeout(fun() {

                    // Removed before reporting so each scanCode call handles one result and the
                    // next call registers a fresh listener.
                    UTSAndroid.offAppActivityResult();

                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // A missing RESULT_CODE extra reads as 0, which is then compared against
                        // ScanUtil.SUCCESS.
                        val scanResultCode = data.getIntExtra(ScanUtil.RESULT_CODE, 0);
                        if (scanResultCode == ScanUtil.SUCCESS) {
                            val result: HmsScan? = data.getParcelableExtra(ScanUtil.RESULT)
                            if (result != null) {
                                // result is the decoded originalValue, or empty if that is null;
                                // scanType is the CODE_TYPE_MAP name, so a QR code gives QR_CODE
                                // and an unmapped type gives an empty string; errMsg is ok.
                                success(
                                    ScanCodeSuccessCallbackResult(
                                        "",
                                        "",
                                        "",
                                        result.originalValue ?: "",
                                        CODE_TYPE_MAP.get(result.getScanType()) ?: "",
                                        "ok"
                                    )
                                )
                            } else {
                                fail(GeneralCallbackResult("无效返回"));
                            }
                        } else {
                            // The scan kit's own status number becomes errMsg as text.
                            fail(GeneralCallbackResult(scanResultCode.toString()));
                        }

                    } else {
                        // The user left the scanner without a code.
                        fail(GeneralCallbackResult("cancel"));
                    }

                }, 50)
            }

            // 检查权限
            this.checkSelfPermission().then {

                // The set removes duplicates, so scanType ["qrCode", "qrCode", "pdf417"] yields
                // two distinct formats, kept in first-seen order.
                val scanTypeSet = mutableSetOf<Int>();

                var scanTypes = UTSArray<Int>()

                options.scanType?.forEach {
                    if (SCAN_TYPE_MAP.has(it)) {
                        scanTypeSet.add(SCAN_TYPE_MAP.get(it)!!)
                    }
                }
                scanTypeSet.forEach {
                    scanTypes.push(it)
                }

                // A null scanMode counts as defaultMode; multiProcessorMode and any other value
                // start no scan and call no callback.
                when (options.scanMode) {

                    "defaultMode", null -> {

                        val creator = this.creator ?: HmsScanAnalyzerOptions.Creator()

                        // 根据传入的码制, 设置解码格式, 提升识别效率
                        if (numberEquals(scanTypes.length, 1)) {
                            // One to three distinct formats are passed as they are; zero formats
                            // (every name unknown or scanType null) and four formats both take the
                            // else branch.
                            creator.setHmsScanTypes(scanTypes[0]);
                        } else if (numberEquals(scanTypes.length, 2)) {
                            creator.setHmsScanTypes(scanTypes[0], scanTypes[1]);
                        } else if (numberEquals(scanTypes.length, 3)) {
                            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2]);
                        } else {
                            // 全部支持的码制
                            creator.setHmsScanTypes(8191);
                        }

                        val analyzerOptions = creator.setViewType(0)
                            .create()

                        // Opens the scanner with request code 100; its outcome comes back through
                        // the onAppActivityResult listener registered above.
                        ScanUtil.startScan(UTSAndroid.uniActivity!!, 100, analyzerOptions)

                    }
                    "multiProcessorMode" -> {
                    }
                }

            }.catch {
                // A permission refusal arrives here with the refused list, which is stringified
                // into fail. No scan starts, so the result listener goes.
                UTSAndroid.offAppActivityResult()
                fail(GeneralCallbackResult(JSON.stringify(it)))
            }
        } catch (e: Throwable) {
            UTSAndroid.offAppActivityResult()
            // Errors thrown synchronously while registering the listener or requesting permission
            // end here, stringified into fail.
            fail(GeneralCallbackResult(JSON.stringify(e)))
        }
    }

    /**
     * 检查APP权限
     */
    fun checkSelfPermission(): UTSPromise<Boolean> {

        // Both permissions must be granted before the scanner starts. From Android 13,
        // READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE, which can no longer be granted.
        var permissions: UTSArray<String> = _uA(
            Manifest.permission.CAMERA,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        );

        // Resolves with true when every requested permission is granted; the refusal callback
        // rejects with the list of refused permissions.
        return UTSPromise { resolve, reject ->
            UTSAndroid.requestSystemPermission(
                UTSAndroid.getUniActivity()!!,
                permissions,
                { allRight, _ ->
                    if (allRight) {
                        resolve(true)
                    }
                },
                { /*doNotAskAgain*/_, list ->
                    reject(list)
                }
            )
        }

    }
}

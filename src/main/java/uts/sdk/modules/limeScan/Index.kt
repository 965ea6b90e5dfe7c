/*
 * Exposes the module's scanning entry points and the tables the manager uses to translate code
 * formats. Both entry functions end in one shared LScanManager. scanCodeByJs repacks a JSON-style
 * option object into ScanCodeOption first, so JS and native callers take the same path.
 */
package uts.sdk.modules.limeScan

import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.Map
import io.dcloud.uts._uA

/**
 * Turns the scan type of a decoded HmsScan into the name put in the success result's scanType; a
 * type not listed here yields null, which the manager turns into an empty string.
 */
val CODE_TYPE_MAP = Map<Int, String>(
    _uA(
        _uA(HmsScan.QRCODE_SCAN_TYPE, "QR_CODE"),
        _uA(HmsScan.AZTEC_SCAN_TYPE, "AZTEC"),
        _uA(HmsScan.CODABAR_SCAN_TYPE, "CODABAR"),
        _uA(HmsScan.CODE39_SCAN_TYPE, "CODE_39"),
        _uA(HmsScan.CODE93_SCAN_TYPE, "CODE_93"),
        _uA(HmsScan.CODE128_SCAN_TYPE, "CODE_128"),
        _uA(HmsScan.DATAMATRIX_SCAN_TYPE, "DATA_MATRIX"),
        _uA(HmsScan.EAN8_SCAN_TYPE, "EAN_8"),
        _uA(HmsScan.EAN13_SCAN_TYPE, "EAN_13"),
        _uA(HmsScan.ITF14_SCAN_TYPE, "ITF"),
        _uA(HmsScan.UPCCODE_A_SCAN_TYPE, "UPC_A"),
        _uA(HmsScan.UPCCODE_E_SCAN_TYPE, "UPC_E"),
        _uA(HmsScan.PDF417_SCAN_TYPE, "PDF_417")
    )
)

/**
 * Turns a caller's scanType names into HMS format constants; names missing here are dropped before
 * the scanner is configured.
 */
val SCAN_TYPE_MAP = Map<String, Int>(
    _uA(
        _uA("barCode", HmsScan.CODABAR_SCAN_TYPE),
        _uA("datamatrix", HmsScan.DATAMATRIX_SCAN_TYPE),
        _uA("qrCode", HmsScan.QRCODE_SCAN_TYPE),
        _uA("pdf417", HmsScan.PDF417_SCAN_TYPE)
    )
)

/**
 * One instance serves every call, so its pending timer is shared between successive scans.
 */
var globalManager: LScanManager = LScanManager();


fun scanCode(options: ScanCodeOption) {
    globalManager.scanCode(options);
}

/**
 * Each callback is wrapped so that a callback left null on the JS object is simply not invoked.
 */
fun scanCodeByJs(options: ScanCodeOptionJSONObject) {
    scanCode(
        ScanCodeOption(
            complete = {
                options.complete?.invoke(it)
            },
            fail = {
                options.fail?.invoke(it)
            },
            onlyFromCamera = options.onlyFromCamera,
            scanType = options.scanType,
            success = {
                options.success?.invoke(it)
            },
            scanMode = options.scanMode
        )
    )
}

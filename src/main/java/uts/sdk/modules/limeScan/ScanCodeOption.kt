package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * scanCode options. scanType names the accepted code kinds ("barCode", "datamatrix", "qrCode",
 * "pdf417"); scanMode is "defaultMode" (or null) or "multiProcessorMode".
 */
open class ScanCodeOption(
    open var onlyFromCamera: Boolean? = null,

    open var scanType: UTSArray<String>? = null,

    open var scanMode: String? = null,

    open var success: ((result: ScanCodeSuccessCallbackResult) -> Unit)? = null,

    open var fail: ((result: GeneralCallbackResult) -> Unit)? = null,

    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()

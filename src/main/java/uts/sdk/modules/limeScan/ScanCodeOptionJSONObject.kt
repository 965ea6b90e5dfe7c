package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * JS-side form of ScanCodeOption; scanCodeByJs copies these fields and wraps the callbacks.
 */
open class ScanCodeOptionJSONObject : UTSJSONObject() {
    open var onlyFromCamera: Boolean? = null

    open var scanType: UTSArray<String>? = null

    open var scanMode: String? = null

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}

package uts.sdk.modules.limeScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * What fail receives: errMsg says why.
 */
open class GeneralCallbackResult(
    @JsonNotNull open var errMsg: String
) : UTSObject()

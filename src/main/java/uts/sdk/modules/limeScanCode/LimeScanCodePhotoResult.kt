package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * The codes found in one picture; the four lists are aligned by index (one entry per code).
 */
open class LimeScanCodePhotoResult(
    @JsonNotNull open var imageUrl: String,

    /** Corner points of each code, each an [x, y] pair. */
    @JsonNotNull open var points: UTSArray<UTSArray<Any>>,

    @JsonNotNull open var bounds: UTSArray<LimeScanCodePhotoResultBound>,

    @JsonNotNull open var contents: UTSArray<String>,

    /** "qrCode", "datamatrix", "pdf417" or "barCode". */
    @JsonNotNull open var types: UTSArray<String>
) : UTSObject()

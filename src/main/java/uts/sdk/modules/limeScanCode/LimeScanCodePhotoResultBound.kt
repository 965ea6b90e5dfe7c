package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * A code's bounding box as its size and centre.
 */
open class LimeScanCodePhotoResultBound(
    @JsonNotNull open var width: Number,

    @JsonNotNull open var height: Number,

    @JsonNotNull open var centerX: Number,

    @JsonNotNull open var centerY: Number
) : UTSObject()

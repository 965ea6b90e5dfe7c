package uts.sdk.modules.xtfGpslocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One location answer. state: 0 the last known fix, 1 a live fix, 2 none (no permission or no
 * fix); msg says which.
 */
open class LoctionData(
    @JsonNotNull open var msg: String,

    @JsonNotNull open var state: Number,

    @JsonNotNull open var lat: Number,

    @JsonNotNull open var lng: Number,

    @JsonNotNull open var speed: Number,

    @JsonNotNull open var altitude: Number
) : UTSObject()

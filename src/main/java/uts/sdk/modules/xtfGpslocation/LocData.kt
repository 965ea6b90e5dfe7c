package uts.sdk.modules.xtfGpslocation

import io.dcloud.uts.UTSObject

/**
 * Location options; start and starts fill in the missing ones. time (ms) and distance (m) are the
 * update interval, 0 time meaning one fix; backgroud starts the foreground service with title,
 * content and the drawable notifationIconName; getLastFast first reports the last known fix.
 */
open class LocData(
    open var title: String? = null,

    open var content: String? = null,

    open var notifationIconName: String? = null,

    open var time: Number? = null,

    open var distance: Number? = null,

    open var backgroud: Boolean? = null,

    open var getLastFast: Boolean? = null
) : UTSObject()

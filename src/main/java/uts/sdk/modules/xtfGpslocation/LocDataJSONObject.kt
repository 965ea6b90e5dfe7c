package uts.sdk.modules.xtfGpslocation

import io.dcloud.uts.UTSJSONObject

/**
 * JS-side form of LocData; the ...ByJs functions copy these fields.
 */
open class LocDataJSONObject : UTSJSONObject() {
    open var title: String? = null

    open var content: String? = null

    open var notifationIconName: String? = null

    open var time: Number? = null

    open var distance: Number? = null

    open var backgroud: Boolean? = null

    open var getLastFast: Boolean? = null
}

// Stands in for the uni-app runtime (io.dcloud.uts), the host that runs UTS plug-ins: the object
// types plug-ins exchange with the page, and the page's callbacks.
package io.dcloud.uts

open class UTSObject

/**
 * A plain JS object from the page; its keys are the map's entries.
 */
open class UTSJSONObject : LinkedHashMap<String, Any?>()

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val json = UTSJSONObject()
    json.putAll(pairs)
    return json
}

/**
 * Marks a field the page always receives with a value.
 */
@Target(AnnotationTarget.PROPERTY)
annotation class JsonNotNull

/**
 * A page function handed to a plug-in. fnJS is free for the plug-in to cache its own wrapper in.
 */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

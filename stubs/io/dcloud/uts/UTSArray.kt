// Stands in for the uni-app runtime (io.dcloud.uts), the host that runs UTS plug-ins: its JS-like
// Array and Map, and the _uA literal.
package io.dcloud.uts

open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> {
    val array = UTSArray<T>()
    array.addAll(items)
    return array
}

/**
 * Built from [key, value] pairs, like new Map([[k, v], ...]).
 */
@Suppress("UNCHECKED_CAST")
open class Map<K, V>() : LinkedHashMap<K, V>() {
    constructor(entries: UTSArray<out UTSArray<*>>) : this() {
        for (entry in entries) {
            put(entry[0] as K, entry[1] as V)
        }
    }

    fun has(key: K): Boolean = containsKey(key)
}

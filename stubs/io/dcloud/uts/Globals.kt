// Stands in for the uni-app runtime (io.dcloud.uts), the host that runs UTS plug-ins: the JS
// globals and number rules plug-ins call (timers, Date, Math, parseFloat, split, JSON, console).
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.text.split as splitText

private var lastTimerId = 0
private val timers = HashMap<Int, Pair<Handler, Runnable>>()

/**
 * Runs the callback on the main thread after delay ms; returns the id clearTimeout takes.
 */
fun setTimeout(callback: () -> Unit, delay: Number): Number {
    val id = ++lastTimerId
    val handler = Handler(Looper.getMainLooper())
    val runnable = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = Pair(handler, runnable)
    handler.postDelayed(runnable, delay.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    val timer = timers.remove(id?.toInt()) ?: return
    timer.first.removeCallbacks(timer.second)
}

private fun isIntegral(n: Number): Boolean = n is Int || n is Long || n is Short || n is Byte

/**
 * Numbers compare by value whatever their boxed type (1 and 1.0 are equal); anything else by ==.
 */
fun numberEquals(a: Any?, b: Any?): Boolean {
    if (a is Number && b is Number) {
        return a.toDouble() == b.toDouble()
    }
    return a == b
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.minus(other: Number): Number {
    if (isIntegral(this) && isIntegral(other)) {
        return toLong() - other.toLong()
    }
    return toDouble() - other.toDouble()
}

object UTSNumber {
    fun from(value: Number): Number = value.toDouble()
}

/**
 * Only abs exists in this stub; the host's Math, like JS Math, also has floor, round, max, min and
 * more.
 */
object Math {
    fun abs(x: Number): Number = if (isIntegral(x)) kotlin.math.abs(x.toLong()) else kotlin.math.abs(x.toDouble())
}

/**
 * The current time, like new Date().
 */
open class Date {
    private val time = System.currentTimeMillis()

    /**
     * getTime is the only method here; the host's Date, like JS Date, also has getters such as
     * getFullYear.
     */
    fun getTime(): Number = time
}

private val FLOAT_PREFIX = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")

/**
 * Reads the number at the start of the text ("39.9,116" gives 39.9); NaN when there is none.
 */
fun parseFloat(text: String): Number {
    val match = FLOAT_PREFIX.find(text.trimStart()) ?: return Double.NaN
    return match.value.toDouble()
}

fun String.split(separator: String): UTSArray<String> {
    val parts = UTSArray<String>()
    parts.addAll(splitText(separator))
    return parts
}

object JSON {
    fun stringify(value: Any?): String {
        val out = StringBuilder()
        write(out, value)
        return out.toString()
    }

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null, is Unit -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(value)
            is Number -> {
                val d = value.toDouble()
                if (d.isNaN() || d.isInfinite()) {
                    out.append("null")
                } else if (isIntegral(value) || (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e15)) {
                    out.append(d.toLong())
                } else {
                    out.append(d)
                }
            }
            is kotlin.collections.Map<*, *> -> writeObject(out, value.entries.map { Pair(it.key.toString(), it.value) })
            is Iterable<*> -> writeArray(out, value)
            is Array<*> -> writeArray(out, value.asList())
            is Throwable -> writeObject(out, listOf(Pair("name", value.javaClass.simpleName), Pair("message", value.message)))
            else -> writeObject(out, fieldsOf(value))
        }
    }

    private fun writeArray(out: StringBuilder, items: Iterable<*>) {
        out.append('[')
        items.forEachIndexed { i, item ->
            if (i > 0) out.append(',')
            write(out, if (item is Function<*>) null else item)
        }
        out.append(']')
    }

    // Functions are left out, as JS leaves them out.
    private fun writeObject(out: StringBuilder, entries: List<Pair<String, Any?>>) {
        out.append('{')
        var first = true
        for ((key, v) in entries) {
            if (v is Function<*>) continue
            if (!first) out.append(',')
            first = false
            quote(out, key)
            out.append(':')
            write(out, v)
        }
        out.append('}')
    }

    private fun fieldsOf(value: Any): List<Pair<String, Any?>> {
        val entries = ArrayList<Pair<String, Any?>>()
        var type: Class<*>? = value.javaClass
        while (type != null && type != Any::class.java && type != UTSObject::class.java) {
            for (field in type.declaredFields) {
                if (java.lang.reflect.Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
                field.isAccessible = true
                entries.add(Pair(field.name, field.get(value)))
            }
            type = type.superclass
        }
        return entries
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }
}

/**
 * The page's console, written to the log under the tag "console".
 */
object console {
    fun log(vararg args: Any?) {
        Log.i("console", text(args))
    }

    fun error(vararg args: Any?) {
        Log.e("console", text(args))
    }

    private fun text(args: Array<out Any?>): String = args.joinToString(" ") { if (it is String) it else it.toString() }
}

// Stands in for the uni-app runtime (io.dcloud.uts), the host that runs UTS plug-ins: its Promise.
package io.dcloud.uts

/**
 * Settles once. A reaction runs as soon as the promise settles (or at once if it already has); a
 * throw in the executor or in a reaction rejects the promise that follows.
 */
class UTSPromise<T>(executor: (resolve: (T?) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var state = PENDING
    private var value: Any? = null
    private val reactions = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(FULFILLED, it) }, { settle(REJECTED, it) })
        } catch (e: Throwable) {
            settle(REJECTED, e)
        }
    }

    private fun settle(newState: Int, newValue: Any?) {
        if (state != PENDING) {
            return
        }
        state = newState
        value = newValue
        reactions.forEach { it() }
        reactions.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun chain(onFulfilled: ((T) -> Unit)?, onRejected: ((Any?) -> Unit)?): UTSPromise<Unit> {
        return UTSPromise { resolve, reject ->
            val react = {
                try {
                    if (state == FULFILLED) {
                        onFulfilled?.invoke(value as T)
                        resolve(Unit)
                    } else if (onRejected != null) {
                        onRejected(value)
                        resolve(Unit)
                    } else {
                        reject(value)
                    }
                } catch (e: Throwable) {
                    reject(e)
                }
            }
            if (state == PENDING) reactions.add(react) else react()
        }
    }

    fun then(onFulfilled: (T) -> Unit): UTSPromise<Unit> = chain(onFulfilled, null)

    fun catch(onRejected: (Any?) -> Unit): UTSPromise<Unit> = chain(null, onRejected)

    private companion object {
        const val PENDING = 0
        const val FULFILLED = 1
        const val REJECTED = 2
    }
}

/*
 * Holds a callback that reports a numeric kind and an optional target, and receives results.
 */
package app.dispatch

class Machine(val callback: Callback) {
    interface Callback {
        val kind: Int
        val target: Any?
        fun onResult(value: Any?)
    }
}

/*
 * Couples a shared running flag with an optional trigger that can be fired.
 */
package app.dispatch

import java.util.concurrent.atomic.AtomicBoolean

class TrackedOperation(val running: AtomicBoolean, val trigger: Trigger?) {
    fun interface Trigger {
        fun fire()
    }
}

/*
 * Pairs an optional string key with an optional LiveData, returned as they are by two accessors.
 */
package app.dispatch

import androidx.lifecycle.LiveData

class LiveEntry(private val key: String?, private val observable: LiveData?) {
    fun key() = key

    fun observable() = observable
}

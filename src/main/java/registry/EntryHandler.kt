/*
 * A callback that takes a session record, which may be null, and any value.
 */
package registry

import session.SessionRecord

fun interface EntryHandler {
    fun handleEntry(record: SessionRecord?, value: Any?)
}

/*
 * Shared state of the downloaded list. state is volatile, so it can be read without the lock,
 * while the refresh job replaces domains under lock.
 */
package app.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class PublicBlocklist(val sourceUrl: String) {
    @Volatile
    var state = BlocklistState.NOT_LOADED
    val lock = Any()
    val domains = HashSet<String>()
    val scope = CoroutineScope(Dispatchers.IO)

    companion object {
        // A public hosts-format list; the "blocklist_url" preference points elsewhere
        const val DEFAULT_URL = "https://raw.githubusercontent.com/StevenBlack/hosts/master/alternates/porn/hosts"
    }
}

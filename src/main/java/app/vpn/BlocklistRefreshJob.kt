/*
 * Runs as a coroutine body on the blocklist's scope. It marks the list as downloading, parses the
 * source into a fresh set, swaps that set into the shared one under its lock, and ends in LOADED
 * or FAILED.
 */
package app.vpn

import java.net.URL
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// Downloads the public hosts-format list into blocklist.domains
class BlocklistRefreshJob(
    val blocklist: PublicBlocklist,
    val continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        blocklist.state = BlocklistState.DOWNLOADING
        blocklist.state = try {
            val fresh = HashSet<String>()
            val whitespace = Regex("\\s+")
            URL(blocklist.sourceUrl).openStream().bufferedReader().useLines { lines ->
                for (line in lines) {
                    val fields = line.substringBefore('#').trim().split(whitespace)
                    if (fields.size > 1) fields.drop(1).mapTo(fresh) { it.lowercase() }
                }
            }
            // Parsing into a separate set first means a failed read throws before this point and
            // leaves the old names in place.
            synchronized(blocklist.lock) {
                blocklist.domains.clear()
                blocklist.domains.addAll(fresh)
            }
            BlocklistState.LOADED
        } catch (e: Exception) {
            BlocklistState.FAILED
        }
    }
}

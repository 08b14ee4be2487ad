/*
 * Keeps one child's two sources of blocked names. The custom domains are saved in the vpn_filter
 * preferences and mirrored in the child's Firestore document. The downloaded public list starts
 * its first refresh during construction. reload copies the document's list into the set and the
 * preferences, and syncCustomDomains pushes a field change back to the document.
 */
package app.vpn

import android.content.Context
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

class DomainFilter(service: Context, val childId: String) {
    val prefs = service.getSharedPreferences("vpn_filter", Context.MODE_PRIVATE)!!
    /**
     * A concurrent key set, so it can change while other threads read it; it starts from the saved
     * custom_domains.
     */
    val customDomains: MutableSet<String> =
        ConcurrentHashMap.newKeySet<String>().apply { addAll(prefs.getStringSet("custom_domains", emptySet())!!) }
    val blocklist = PublicBlocklist(prefs.getString("blocklist_url", PublicBlocklist.DEFAULT_URL)!!)

    init {
        // Until this first job swaps its result in, the public set is empty.
        blocklist.scope.launch(block = BlocklistRefreshJob(blocklist, null))
    }

    fun persistCustomDomains(domains: Set<String>) {
        prefs.edit().putStringSet("custom_domains", domains).apply()
    }

    // The child's document; with no child id there is none to read or update
    private fun childDocument() =
        if (childId.isBlank()) null else FirebaseFirestore.getInstance().collection("children").document(childId)

    fun syncCustomDomains(value: FieldValue) {
        // With no child id this does nothing, and a failed update is dropped by the empty
        // listener.
        childDocument()?.update("customDomains", value)?.addOnFailureListener { }
    }

    fun reload() {
        childDocument()?.get()?.addOnSuccessListener { snapshot ->
            val domains = (snapshot.get("customDomains") as? List<*> ?: return@addOnSuccessListener).map { it.toString() }
            // Retaining and then adding makes the set equal to the document's list without
            // emptying it in between; e.g. set {a, b} and list [b, c] give {b, c}.
            customDomains.retainAll(domains.toSet())
            customDomains.addAll(domains)
            persistCustomDomains(customDomains.toSet())
        }
    }

    companion object {
        val defaultBlockedDomains = setOf("pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com", "onlyfans.com")

        /**
         * Matches the name itself or any subdomain: a.b.x.com matches x.com, but notx.com does
         * not, because the dot is required.
         */
        fun matchesAny(domain: String, domains: Collection<String>): Boolean =
            domains.any { domain == it || domain.endsWith(".$it") }
    }
}

/*
 * Starts LocalVpnService with a resolver that knows two names and a temporary hosts file that
 * lists casino.example. Through the piped tunnel and direct handleDnsQuery calls it checks the
 * reply's addresses, ports and checksum, subdomain and list matching in each blocklist state,
 * rejection of packets other than DNS, Firestore logging of blocked names, and how each broadcast
 * command changes the next answer.
 */
package app.vpn

import app.*
import com.google.firebase.firestore.FirebaseFirestore
import com.liameeds.kids_app.LocalVpnService
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DnsResolverStub

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val resolver = DnsResolverStub(mapOf("games.example" to "203.0.113.7", "www.casino.example" to "203.0.113.9"))
    private val hosts = File.createTempFile("hosts", ".txt").apply { deleteOnExit(); writeText("0.0.0.0 casino.example\n") }
    /**
     * Maps Firestore paths such as children/kid-cmd to their fields, so tests can seed documents
     * and read them.
     */
    private val documents = FirebaseFirestore.getInstance().documents

    @After
    fun close() = resolver.close()

    private fun start(childId: String = "kid") = startVpn(childId, hosts.toURI().toString())

    /**
     * Calls the interceptor directly, without the relay thread, passing the packet's full size as
     * its length.
     */
    private fun LocalVpnService.answer(id: Int, domain: String) =
        describeReply(queryPacket(id, domain).let { dnsInterceptor!!.handleDnsQuery(it.size, it) })

    @Test
    fun startRelaysTunnelPacketsAndStopUnregisters() {
        val service = start()
        val tunnel = tunnel(service)
        // Byte 20 is the high byte of the UDP source port. 0x9C sets its top bit, so a port above
        // 32767 must still come back unchanged.
        val blocked = queryPacket(7, "www.xvideos.com").also { it[20] = 0x9C.toByte() }
        val reply = exchange(tunnel, blocked)
        assertEquals("NXDOMAIN", describeReply(reply))
        // Reply bytes 12 to 24 must hold the query's two addresses swapped, source port 53, and
        // the query's source port as the destination port.
        assertArrayEquals(blocked.copyOfRange(16, 20) + blocked.copyOfRange(12, 16) + byteArrayOf(0, 53) + blocked.copyOfRange(20, 22),
            reply.copyOfRange(12, 24))
        // Summing the ten 16-bit words of the 20-byte IPv4 header, checksum included, and folding
        // the carry gives 0xFFFF when the checksum is right.
        var sum = 0
        for (i in 0 until 20 step 2) sum += ((reply[i].toInt() and 0xFF) shl 8) or (reply[i + 1].toInt() and 0xFF)
        assertEquals(0xFFFF, (sum and 0xFFFF) + (sum ushr 16))

        assertEquals("203.0.113.7", describeReply(exchange(tunnel, queryPacket(8, "games.example"))))
        // Changing the low byte of the question type makes this no longer an A query, and the
        // expected reply is NXDOMAIN.
        assertEquals("NXDOMAIN", describeReply(exchange(tunnel, queryPacket(10, "games.example").also { it[it.size - 3] = 28 })))
        // With the resolver closed, the answer can come only from the cache. Byte 29, the low byte
        // of the DNS id, must be this query's 9 and not the 8 of the query that filled the cache.
        resolver.close()
        val cached = exchange(tunnel, queryPacket(9, "games.example"))
        assertEquals("203.0.113.7", describeReply(cached))
        assertEquals(9, cached[29].toInt())

        service.onDestroy()
        // onDestroy must leave no receiver registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.isEmpty())
    }

    @Test
    fun subdomainsAndThePublicListWhileLoadedOrDownloading() {
        val service = start()
        // A name two levels below a default domain is blocked through the suffix match.
        assertEquals("NXDOMAIN", service.answer(1, "a.b.pornhub.com"))
        assertEquals("NXDOMAIN", service.answer(2, "www.casino.example"))
        val interceptor = service.dnsInterceptor!!
        // Each state change clears verdictCache so that the next answer is worked out again. While
        // DOWNLOADING, the names loaded earlier still block; while FAILED, the list is not used
        // and the name resolves.
        interceptor.domainFilter.blocklist.state = BlocklistState.DOWNLOADING
        interceptor.verdictCache.clear()
        assertEquals("NXDOMAIN", service.answer(3, "www.casino.example"))
        interceptor.domainFilter.blocklist.state = BlocklistState.FAILED
        interceptor.verdictCache.clear()
        assertEquals("203.0.113.9", service.answer(4, "www.casino.example"))
    }

    @Test
    fun packetsThatAreNotIpv4UdpToPort53GetNoReply() {
        val interceptor = start().dnsInterceptor!!
        val query = queryPacket(1, "www.xvideos.com")
        // 27 bytes is one short of the 20-byte IPv4 and 8-byte UDP headers together.
        assertNull(interceptor.handleDnsQuery(27, query))
        // 0x65 sets IP version 6, 6 at byte 9 is the TCP protocol number, and 80 at byte 23
        // changes the destination port from 53. Each of these must give null.
        for ((offset, value) in listOf(0 to 0x65, 9 to 6, 23 to 80)) {
            val packet = query.copyOf().also { it[offset] = value.toByte() }
            assertNull(interceptor.handleDnsQuery(packet.size, packet))
        }
    }

    @Test
    fun blockedDomainIsLoggedOncePerFiveMinutesOnlyWithAChildId() {
        val service = start("kid-log")
        // Two queries in quick succession must leave exactly one entry in each of the child's
        // web_history and dns_logs collections, because single() fails on zero entries or two.
        service.answer(1, "xnxx.com")
        service.answer(2, "xnxx.com")
        for (log in listOf("web_history", "dns_logs")) {
            val entries = documents.filterKeys { it.startsWith("children/kid-log/$log/") }.values
            assertEquals("xnxx.com", entries.single()["domain"])
        }
        // With an empty child id, a blocked query must add no document at all.
        val count = documents.size
        start("").answer(3, "xhamster.com")
        assertEquals(count, documents.size)
    }

    @Test
    fun commandsChangeTheNextAnswer() {
        // Seeding the child's document gives syncCustomDomains and reload a document to work on.
        val child = mutableMapOf<String, Any?>("customDomains" to listOf<String>())
        documents["children/kid-cmd"] = child
        val service = start("kid-cmd")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("vpn_filter", 0)

        // The added name is trimmed, lowercased and stripped of its trailing dot, and the blank
        // one is ignored, so the set, the document and the preferences each hold only
        // games.example.
        sendCommand("VPN_ADD_DOMAIN", " Games.Example. ")
        sendCommand("VPN_ADD_DOMAIN", "  ")
        assertEquals("NXDOMAIN", service.answer(1, "games.example"))
        assertEquals(listOf("games.example"), child["customDomains"])
        assertEquals(setOf("games.example"), prefs.getStringSet("custom_domains", null))

        sendCommand("VPN_REMOVE_DOMAIN", "games.example")
        assertEquals("203.0.113.7", service.answer(2, "games.example"))
        assertEquals(listOf<String>(), child["customDomains"])

        // A refresh makes the set match the document's list, which drops games.example and adds
        // news.example in the preferences too.
        child["customDomains"] = listOf("news.example")
        sendCommand("VPN_REFRESH")
        assertEquals("NXDOMAIN", service.answer(3, "news.example"))
        assertEquals(setOf("news.example"), prefs.getStringSet("custom_domains", null))

        // After the hosts file is rewritten and the public list refreshed, the new name is blocked
        // once the download job has been joined.
        hosts.writeText("0.0.0.0 fresh.example\n")
        sendCommand("VPN_REFRESH_PUBLIC")
        awaitBlocklist(service)
        assertEquals("NXDOMAIN", service.answer(4, "fresh.example"))
        // With the interceptor gone, a refresh broadcast must still finish without throwing.
        service.dnsInterceptor = null
        sendCommand("VPN_REFRESH")
    }
}

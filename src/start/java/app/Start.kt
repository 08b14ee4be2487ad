// The host's part: runs the app's services in Robolectric on the user's input file (see README.md).
package app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.TextView
import app.vpn.DnsInterceptor
import com.liameeds.kids_app.HUDOverlayService
import com.liameeds.kids_app.LocalVpnService
import java.io.*
import java.net.*
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.*
import org.junit.Test
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowVpnService
import stubs.DnsResolverStub

// The device's part of VpnService.protect: here no tunnel routes the app's own sockets
@Implements(VpnService::class)
class ShadowVpnServiceProtect : ShadowVpnService() {
    /**
     * Always returns true and leaves the socket untouched.
     */
    @Implementation
    fun protect(socket: DatagramSocket) = true
}

/**
 * JUnitCore creates the test class itself and cannot pass it arguments, so the input path goes
 * through a system property. single() throws unless exactly one argument is given.
 */
fun main(args: Array<String>) {
    System.setProperty("app.input", File(args.single()).absolutePath)
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

// An IPv4/UDP query for the domain's A record, to the tunnel's DNS server
fun queryPacket(id: Int, domain: String): ByteArray {
    // Encodes the name as length-prefixed labels; e.g. "games.example" becomes 5, "games", 7,
    // "example".
    val name = domain.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
    // The id goes big-endian into the first two bytes. After the labels come the terminating zero
    // and the question's type and class.
    val dns = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + name + byteArrayOf(0, 0, 1, 0, 1)
    // Builds an address in the tunnel's subnet: last byte 2 is the tunnel's own address and 1 its
    // DNS server, as LocalVpnService sets them up.
    val address = { last: Int -> byteArrayOf(10, 111, 222.toByte(), last.toByte()) }
    return DnsInterceptor.buildIpUdpPacket(address(2), address(1), 53, dns)
}

// NXDOMAIN, or the last answer's address
fun describeReply(packet: ByteArray?): String = when {
    // The offsets below assume a 20-byte IPv4 header and an 8-byte UDP header, so DNS starts at
    // byte 28.
    packet == null || packet.isEmpty() -> "no reply"
    // Byte 31 holds the DNS response code in its low four bits.
    packet[31].toInt() and 0x0F == 3 -> "NXDOMAIN"
    // Byte 35 is the low byte of the answer count.
    packet[35].toInt() == 0 -> "no answer"
    else -> InetAddress.getByAddress(packet.copyOfRange(packet.size - 4, packet.size)).hostAddress!!
}

// Piped streams stand in for the tunnel device: the service's relay loop reads what is written
// to the first and writes its replies into the second
fun tunnel(service: LocalVpnService): Pair<PipedOutputStream, PipedInputStream> {
    // Each pipe has a 64 KiB buffer, so a whole packet fits before the reader runs.
    val toTunnel = PipedOutputStream()
    val fromTunnel = PipedInputStream(65536)
    val tunnelIn = PipedInputStream(toTunnel, 65536)
    val tunnelOut = PipedOutputStream(fromTunnel)
    // A daemon thread, so a relay still blocked on read does not keep the JVM alive.
    thread(isDaemon = true) { service.relay(tunnelIn, tunnelOut) }
    return toTunnel to fromTunnel
}

// Sends a packet into the tunnel; returns what comes back within 5 seconds
fun exchange(tunnel: Pair<PipedOutputStream, PipedInputStream>, packet: ByteArray): ByteArray {
    val (toTunnel, fromTunnel) = tunnel
    toTunnel.write(packet)
    // The read happens only after the wait ends, so this sends one packet at a time and keeps each
    // relay read to a single packet.
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 10 ms. If nothing arrives in time, an empty array is returned, and describeReply
    // shows it as "no reply".
    while (fromTunnel.available() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // Reads only the bytes available at that moment.
    return ByteArray(fromTunnel.available()).also { fromTunnel.read(it) }
}

// Points the app's settings at the resolver stand-in and the given list, then starts the VPN
fun startVpn(childId: String, blocklistUrl: String): LocalVpnService {
    // commit writes the values synchronously, so they are stored before DomainFilter reads the
    // preferences in its constructor.
    RuntimeEnvironment.getApplication().getSharedPreferences("vpn_filter", Context.MODE_PRIVATE).edit()
        .putString("upstream_dns", "127.0.0.1").putString("blocklist_url", blocklistUrl).commit()
    // Runs onCreate and then onStartCommand with the child id extra, which builds the interceptor
    // and starts the first download.
    val service = Robolectric.buildService(LocalVpnService::class.java, Intent().putExtra("childId", childId))
        .create().startCommand(0, 1).get()
    // Waiting here means that the first query already sees the downloaded list.
    awaitBlocklist(service)
    return service
}

fun awaitBlocklist(service: LocalVpnService) = runBlocking {
    // CoroutineScope(Dispatchers.IO) adds its own Job, and joining that Job's current children
    // waits for every download that is still running. A job launched after this call is not
    // awaited.
    service.dnsInterceptor!!.domainFilter.blocklist.scope.coroutineContext.job.children.forEach { it.join() }
}

fun sendCommand(command: String, domain: String? = null) {
    val context = RuntimeEnvironment.getApplication()
    // The null domain extra is what the commands without a domain receive.
    context.sendBroadcast(Intent("com.example.kids_app.$command").setPackage(context.packageName).putExtra("domain", domain))
    // Running the main looper makes the receiver handle the broadcast before this returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The event's raw coordinates start equal to x and y, and the drag code reads them.
 */
fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) =
    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

// A tap, then the fades that it starts
fun tap(view: View) {
    touch(view, MotionEvent.ACTION_DOWN)
    touch(view, MotionEvent.ACTION_UP)
    // One second covers the posted click, the 300 ms fade-out and the fade that follows it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/**
 * Each start command and each swap leave a single label as the frame's first child.
 */
fun hudText(hud: HUDOverlayService) = ((hud.hudView as ViewGroup).getChildAt(0) as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val input = File(System.getProperty("app.input"))
        // Each line splits into a word and the rest; e.g. "resolve games.example addr" gives
        // ["resolve", "games.example addr"]. Blank lines and lines starting with # are dropped.
        val lines = input.readLines().map { it.trim().split(Regex("\\s+"), limit = 2) }.filter { it[0].isNotEmpty() && !it[0].startsWith("#") }
        // The rest of the first line with that word, or null if there is no such line or it has no
        // rest.
        fun value(word: String) = lines.firstOrNull { it[0] == word }?.getOrNull(1)
        // The name is the first word of the rest and the address its last word. A resolve line
        // with no rest makes it[1] throw.
        val table = lines.filter { it[0] == "resolve" }.associate { it[1].substringBefore(' ') to it[1].substringAfterLast(' ') }
        // Relative to the input file's folder; with no blocklist line, a file named none in that
        // folder is used.
        val blocklist = input.absoluteFile.parentFile.resolve(value("blocklist") ?: "none")
        // use closes the resolver when the block ends, before the HUD part runs.
        DnsResolverStub(table).use {
            val service = startVpn(value("child") ?: "", blocklist.toURI().toString())
            val tunnel = tunnel(service)
            // Incremented before each query, so ids start at 1 and never repeat.
            var id = 0
            // Replays the lines in file order. Words that are not commands, such as child, resolve
            // or hud, do nothing here, and a query line needs a name or !! throws.
            for ((word, argument) in lines.map { it[0] to it.getOrNull(1) }) {
                when (word) {
                    "query" -> println("$argument: ${describeReply(exchange(tunnel, queryPacket(++id, argument!!)))}")
                    "add" -> sendCommand("VPN_ADD_DOMAIN", argument)
                    "remove" -> sendCommand("VPN_REMOVE_DOMAIN", argument)
                    "refresh" -> sendCommand("VPN_REFRESH")
                    "refresh-public" -> sendCommand("VPN_REFRESH_PUBLIC").also { awaitBlocklist(service) }
                }
            }
        }
        // Splits into at most four fields (time left, level, XP, then the mission, which may
        // contain spaces); e.g. "25 3 40 Read a book" gives mission "Read a book". With no hud
        // line the run ends here.
        val stats = value("hud")?.split(' ', limit = 4) ?: return
        val hud = Robolectric.buildService(
            HUDOverlayService::class.java,
            Intent().putExtra("timeLeft", stats[0].toInt()).putExtra("level", stats[1].toInt())
                .putExtra("xpProgress", stats[2].toInt()).putExtra("mission", stats.getOrNull(3))
        ).create().startCommand(0, 1).get()
        // Prints the compact line, then the expanded text, then the compact line again.
        println("HUD: ${hudText(hud)}")
        tap(hud.hudView)
        println("HUD after a tap:\n${hudText(hud)}")
        tap(hud.hudView)
        println("HUD after a second tap: ${hudText(hud)}")
    }
}

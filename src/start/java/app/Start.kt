// The host's part, as Android would do it: runs the app's services in Robolectric on the user's input file.
// Usage: mvn -q test-compile exec:exec -Dinput=FILE
package app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.vpn.DnsInterceptor
import com.liameeds.kids_app.HUDOverlayService
import com.liameeds.kids_app.LocalVpnService
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.DnsResolverStub

// The device's part of VpnService.protect: here no tunnel routes the app's own sockets
@Implements(VpnService::class)
class ShadowVpnServiceProtect {
    @Implementation
    fun protect(socket: DatagramSocket) = true
}

fun main(args: Array<String>) {
    System.setProperty("app.input", File(args.single()).absolutePath)
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

// An IPv4/UDP packet from 10.111.222.2 to the tunnel's DNS server, asking for the domain's A record
fun queryPacket(id: Int, domain: String): ByteArray {
    val dns = ByteArrayOutputStream()
    DataOutputStream(dns).apply {
        writeShort(id)
        writeShort(0x0100)
        writeShort(1)
        write(ByteArray(6))
        for (label in domain.split('.')) {
            writeByte(label.length)
            writeBytes(label)
        }
        writeByte(0)
        writeShort(1)
        writeShort(1)
    }
    val client = InetAddress.getByName("10.111.222.2").address
    return DnsInterceptor.buildIpUdpPacket(client, InetAddress.getByName("10.111.222.1").address, 53, dns.toByteArray())
}

// NXDOMAIN, the last answer's address, or the response code
fun describeReply(packet: ByteArray?): String = when {
    packet == null || packet.isEmpty() -> "no reply"
    packet[31].toInt() and 0x0F == 3 -> "NXDOMAIN"
    packet[35].toInt() != 0 -> InetAddress.getByAddress(packet.copyOfRange(packet.size - 4, packet.size)).hostAddress!!
    else -> "rcode ${packet[31].toInt() and 0x0F}, no answer"
}

fun startVpn(childId: String, upstream: String, blocklistUrl: String): LocalVpnService {
    RuntimeEnvironment.getApplication().getSharedPreferences("vpn_filter", Context.MODE_PRIVATE).edit()
        .putString("upstream_dns", upstream).putString("blocklist_url", blocklistUrl).commit()
    val service = Robolectric.buildService(LocalVpnService::class.java, Intent().putExtra("childId", childId))
        .create().startCommand(0, 1).get()
    awaitBlocklist(service)
    return service
}

fun awaitBlocklist(service: LocalVpnService) = runBlocking {
    service.dnsInterceptor!!.domainFilter.blocklist.scope.coroutineContext.job.children.forEach { it.join() }
}

fun sendCommand(command: String, domain: String? = null) {
    val context = RuntimeEnvironment.getApplication()
    context.sendBroadcast(Intent("com.example.kids_app.$command").setPackage(context.packageName).putExtra("domain", domain))
    shadowOf(Looper.getMainLooper()).idle()
}

fun tap(view: View) {
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 1f, 1f, 0))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

fun hudText(hud: HUDOverlayService) = ((hud.hudView as ViewGroup).getChildAt(0) as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val input = File(System.getProperty("app.input"))
        val lines = input.readLines().map { it.trim().split(Regex("\\s+"), limit = 2) }.filter { it[0].isNotEmpty() && !it[0].startsWith("#") }
        fun value(word: String) = lines.firstOrNull { it[0] == word }?.getOrNull(1)
        val table = lines.filter { it[0] == "resolve" }.associate { it[1].substringBefore(' ') to it[1].substringAfterLast(' ') }
        val blocklist = input.absoluteFile.parentFile.resolve(value("blocklist") ?: "none")
        DnsResolverStub(table).use {
            val service = startVpn(value("child") ?: "", "127.0.0.1", blocklist.toURI().toString())
            val toTunnel = PipedOutputStream()
            val fromTunnel = PipedInputStream(65536)
            val tunnelIn = PipedInputStream(toTunnel, 65536)
            val tunnelOut = PipedOutputStream(fromTunnel)
            thread(isDaemon = true) { service.relay(tunnelIn, tunnelOut) }
            var id = 0
            for ((word, argument) in lines.map { it[0] to it.getOrNull(1) }) {
                when (word) {
                    "query" -> {
                        toTunnel.write(queryPacket(++id, argument!!))
                        toTunnel.flush()
                        val deadline = System.currentTimeMillis() + 5000
                        while (fromTunnel.available() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
                        println("$argument: ${describeReply(ByteArray(fromTunnel.available()).also { fromTunnel.read(it) })}")
                    }
                    "add" -> sendCommand("VPN_ADD_DOMAIN", argument)
                    "remove" -> sendCommand("VPN_REMOVE_DOMAIN", argument)
                    "refresh" -> sendCommand("VPN_REFRESH")
                    "refresh-public" -> sendCommand("VPN_REFRESH_PUBLIC").also { awaitBlocklist(service) }
                }
            }
        }
        val stats = value("hud")?.split(' ', limit = 4) ?: return
        val hud = Robolectric.buildService(
            HUDOverlayService::class.java,
            Intent().putExtra("timeLeft", stats[0].toInt()).putExtra("level", stats[1].toInt())
                .putExtra("xpProgress", stats[2].toInt()).putExtra("mission", stats.getOrNull(3))
        ).create().startCommand(0, 1).get()
        println("HUD: ${hudText(hud)}")
        tap(hud.hudView)
        println("HUD after a tap:\n${hudText(hud)}")
        tap(hud.hudView)
        println("HUD after a second tap: ${hudText(hud)}")
    }
}

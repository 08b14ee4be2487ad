/*
 * Runs a VPN that captures only DNS traffic. The first start command builds the DnsInterceptor for
 * the intent's child id, registers a receiver for the four filter commands, and sets up a tunnel
 * that routes only the DNS server's address. A dedicated thread then passes each packet from the
 * tunnel through the interceptor and writes the replies back. onDestroy unregisters the receiver
 * and closes the tunnel, and the closed tunnel ends the loop.
 */
package com.liameeds.kids_app

import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.vpn.DnsInterceptor
import app.vpn.VpnCommandReceiver
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import kotlin.concurrent.thread

class LocalVpnService : VpnService() {
    var dnsInterceptor: DnsInterceptor? = null
    private var commandReceiver: VpnCommandReceiver? = null
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Later start commands keep the existing interceptor, so a different child id has no
        // effect on a running service.
        if (dnsInterceptor != null) return START_STICKY
        dnsInterceptor = DnsInterceptor(this, intent?.getStringExtra("childId") ?: "")
        val filter = IntentFilter()
        for (command in listOf("VPN_REFRESH", "VPN_REFRESH_PUBLIC", "VPN_REMOVE_DOMAIN", "VPN_ADD_DOMAIN")) {
            // Actions carry the com.example prefix, so senders must use that exact prefix.
            filter.addAction("com.example.kids_app.$command")
        }
        // RECEIVER_NOT_EXPORTED takes only broadcasts from this app.
        commandReceiver = VpnCommandReceiver(this).also { registerReceiver(it, filter, RECEIVER_NOT_EXPORTED) }

        // Only the tunnel's DNS server is routed into it, so only DNS queries reach the relay
        val dnsServer = InetAddress.getByName("10.111.222.1")
        // establish returns null when the app has no VPN consent, and in that case no relay thread
        // starts.
        tunnel = Builder()
            .setSession("DNS filter")
            .addAddress(InetAddress.getByName("10.111.222.2"), 32)
            .addDnsServer(dnsServer)
            .addRoute(dnsServer, 32)
            .setBlocking(true)
            .establish()
        tunnel?.let { fd ->
            thread(name = "dns-relay") { relay(FileInputStream(fd.fileDescriptor), FileOutputStream(fd.fileDescriptor)) }
        }
        return START_STICKY
    }

    // Reads each packet from the tunnel, and writes back the reply that the interceptor gives
    fun relay(input: InputStream, output: OutputStream) {
        // One buffer is reused for every packet, so only its first length bytes belong to the
        // current read.
        val packet = ByteArray(32767)
        try {
            while (true) {
                val length = input.read(packet)
                // End of stream ends the loop, and with it the thread.
                if (length < 0) return
                // A null reply, or no interceptor, writes nothing, and the loop waits for the next
                // packet.
                val reply = dnsInterceptor?.handleDnsQuery(length, packet) ?: continue
                output.write(reply)
                output.flush()
            }
        } catch (_: IOException) {
            // The tunnel was closed
        }
    }

    override fun onDestroy() {
        commandReceiver?.let { unregisterReceiver(it) }
        tunnel?.close()
        super.onDestroy()
    }
}

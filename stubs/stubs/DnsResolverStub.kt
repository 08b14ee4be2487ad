// Stand-in for the upstream DNS resolver: answers A queries on 127.0.0.1 from the table it is given
// (domain to address), NXDOMAIN for the rest.
package stubs

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class DnsResolverStub(private val table: Map<String, String>) : Closeable {
    private val socket = DatagramSocket(53, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true, name = "dns-resolver-stub") {
            val buffer = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: IOException) {
                    return@thread
                }
                val reply = answer(buffer.copyOf(packet.length))
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    private fun answer(query: ByteArray): ByteArray {
        // The question's labels from offset 12, then its type and class
        val labels = ArrayList<String>()
        var end = 12
        while (query[end].toInt() != 0) {
            val length = query[end].toInt() and 0xFF
            labels += String(query, end + 1, length)
            end += 1 + length
        }
        end += 5
        val isTypeA = query[end - 4].toInt() == 0 && query[end - 3].toInt() == 1
        val address = table[labels.joinToString(".").lowercase()]?.takeIf { isTypeA }
        // Header and question, then: name pointer, type A, class IN, TTL 60 s, the address
        val reply = query.copyOf(end) + (address?.let {
            byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + InetAddress.getByName(it).address
        } ?: byteArrayOf())
        reply[2] = 0x81.toByte()
        // A known name asked for any type but A also gets NXDOMAIN, where a real resolver answers
        // NOERROR with no records.
        reply[3] = if (address == null) 0x83.toByte() else 0x80.toByte()
        reply[7] = if (address == null) 0 else 1
        reply[11] = 0
        return reply
    }

    override fun close() = socket.close()
}

/*
 * Finds UPnP media renderers by sending one SSDP M-SEARCH datagram and collecting the answers
 * until a deadline. Each answer is parsed as header lines, deduplicated by USN, and reduced to its
 * LOCATION, the device description URL that fetchDevice reads.
 */
package io.github.quaralor.playondlna.dlna

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

private const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"

/**
 * Sends an M-SEARCH for media renderers and returns the LOCATION of each answer within timeoutMillis,
 * one per USN. It goes to the system property playondlna.ssdp (host:port), by default the SSDP
 * multicast group.
 */
fun searchRenderers(timeoutMillis: Int = 3000): List<String> = DatagramSocket().use { socket ->
    val (host, port) = System.getProperty("playondlna.ssdp", "239.255.255.250:1900").split(":")
    val address = InetSocketAddress(host, port.toInt())
    // MX: 2 lets renderers delay their answer by up to two seconds, which fits inside the default
    // three-second wait.
    val search = "M-SEARCH * HTTP/1.1\r\nHOST: ${address.hostString}:${address.port}\r\n" +
        "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $MEDIA_RENDERER\r\n\r\n"
    socket.send(DatagramPacket(search.toByteArray(), search.length, address))
    val locations = linkedMapOf<String, String>()
    val end = System.currentTimeMillis() + timeoutMillis
    val buffer = ByteArray(2048)
    while (true) {
        // The timeout shrinks to the time left, so the loop ends near the deadline. A soTimeout of
        // 0 would mean waiting forever, so a non-positive remainder breaks instead.
        socket.soTimeout = (end - System.currentTimeMillis()).toInt().takeIf { it > 0 } ?: break
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            socket.receive(packet)
        } catch (e: SocketTimeoutException) {
            break
        }
        val headers = String(packet.data, 0, packet.length).lines().mapNotNull { line ->
            line.split(":", limit = 2).takeIf { it.size == 2 }?.let { it[0].trim().uppercase() to it[1].trim() }
        }.toMap()
        val location = headers["LOCATION"] ?: continue
        // An answer without a USN is keyed by its location. The first location seen for a key is
        // kept.
        locations.putIfAbsent(headers["USN"] ?: location, location)
    }
    // Deduplicated again, because several USNs of one device can share a location.
    locations.values.distinct()
}

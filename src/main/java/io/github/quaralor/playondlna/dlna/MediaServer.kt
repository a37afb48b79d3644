/*
 * Runs an HTTP server that hands library files to renderers, bound to a port the system picks. The
 * URL functions register each item by its metadata id and build a URL on the local address that
 * reaches the renderer. The first URL request starts the server. serve reads the first path
 * segment and the id, then answers with the file or the stored M3U text, or with 404.
 */
package io.github.quaralor.playondlna.dlna

import fi.iki.elonen.NanoHTTPD
import io.github.quaralor.playondlna.model.LibraryItem
import java.io.File
import java.io.FileInputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the library's files to renderers: /video/{id}, /subtitle/{id}, and /playlist/{id}.m3u with
 * the video URLs of a playlist's items. Items are served once they are handed to a URL function.
 */
class MediaServer : NanoHTTPD(0) {
    /**
     * Keyed by metadata id. An entry stays until an item with the same id replaces it.
     */
    private val items = ConcurrentHashMap<String, LibraryItem>()
    /**
     * Playlist id mapped to the M3U body built by playlistUrl. Each call rebuilds it.
     */
    private val playlists = ConcurrentHashMap<String, String>()

    fun videoUrl(device: DlnaDevice, item: LibraryItem) = url(base(device), "video", item)

    fun subtitleUrl(device: DlnaDevice, item: LibraryItem) = item.subtitle?.let { url(base(device), "subtitle", item) }

    fun playlistUrl(device: DlnaDevice, playlist: DlnaPlaylist, playlistItems: List<LibraryItem>): String {
        val base = base(device)
        // For example, two items give #EXTM3U, one video URL on each of the next two lines, and a
        // final newline. Registering each item here is what makes its video URL answerable.
        playlists[playlist.id] = playlistItems.joinToString("\n", "#EXTM3U\n", "\n") { url(base, "video", it) }
        return "$base/playlist/${playlist.id}.m3u"
    }

    private fun url(base: String, kind: String, item: LibraryItem): String {
        items[item.metadata.id] = item
        return "$base/$kind/${item.metadata.id}"
    }

    /**
     * The address of this device's interface that reaches the renderer.
     */
    @Synchronized
    private fun base(device: DlnaDevice): String {
        // Starts as a daemon with NanoHTTPD's socket read timeout. @Synchronized means concurrent
        // first callers start it only once.
        if (!isAlive) start(SOCKET_READ_TIMEOUT, true)
        val location = URL(device.location)
        // Connecting a UDP socket sends no packet, but it makes the system choose the local
        // address of the route to the renderer. That is the address the renderer can reach. A
        // location without a port uses 80.
        val host = DatagramSocket().use {
            it.connect(InetAddress.getByName(location.host), location.port.takeIf { port -> port > 0 } ?: 80)
            it.localAddress.hostAddress
        }
        // listeningPort is known only after start, because the server binds port 0.
        return "http://$host:$listeningPort"
    }

    override fun serve(session: IHTTPSession): Response {
        // For example, /video/abc gives (video, abc). A path without a second segment gives an
        // empty name, which matches no entry.
        val (kind, name) = session.uri.trim('/').split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        return when (kind) {
            "video" -> file(items[name]?.video, "video/mp4")
            "subtitle" -> file(items[name]?.subtitle, "text/srt")
            "playlist" -> playlists[name.removeSuffix(".m3u")]
                ?.let { newFixedLengthResponse(Response.Status.OK, "audio/x-mpegurl", it) }
            else -> null
        } ?: newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
    }

    /**
     * A missing file or one that isn't a regular file yields null, which serve answers with 404.
     * The stream is sent with the file's length.
     */
    private fun file(file: File?, mimeType: String) = file?.takeIf { it.isFile }
        ?.let { newFixedLengthResponse(Response.Status.OK, mimeType, FileInputStream(it), it.length()) }
}

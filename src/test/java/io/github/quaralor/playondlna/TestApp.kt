/*
 * Shared test helpers: application access, writing library items straight to files, share intents,
 * launching MainActivity into a ComposeHost, UI queries and a local HTTP server. servePage fills a
 * TestServer with a stream page and its files and returns the page's URL. Tests pass that URL to
 * shareIntent and then to launch.
 */
package io.github.quaralor.playondlna

import android.content.Intent
import androidx.compose.ui.test.*
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * A getter, so each use reads the application of the running test.
 */
val app get() = RuntimeEnvironment.getApplication()

fun text(id: Int): String = app.getString(id)

/**
 * Lays out library/<id>/ with a metadata.json holding id and title, plus a zero-filled video.mp4;
 * kilobytes 30 gives 30,720 bytes.
 */
fun writeItem(id: String, title: String, kilobytes: Int = 1) = File(app.filesDir, "library/$id").run {
    mkdirs()
    File(this, "metadata.json").writeText(JSONObject().put("id", id).put("title", title).toString())
    File(this, "video.mp4").writeBytes(ByteArray(kilobytes * 1024))
}

fun shareIntent(link: String) = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, link)

/** Serves a stream page at /watch: a WebM stream listed before the MPEG-4 one, a subtitle and a thumbnail. */
fun TestServer.servePage(video: ByteArray): String {
    // No body is registered for /video.webm, so that stream answers 404 and only the MPEG-4 stream
    // yields the video.
    val page = """{"id": "abc", "name": "Clip", "thumbnailUrl": "${url("/thumb.png")}",
        "videoStreams": [{"url": "${url("/video.webm")}", "format": "WEBM", "codec": "vp9"},
                         {"url": "${url("/video.mp4")}", "format": "MPEG_4", "codec": "avc1"}],
        "subtitles": [{"url": "${url("/sub.srt")}", "languageTag": "en", "format": "SRT"}]}"""
    bodies += mapOf("/watch" to page, "/sub.srt" to "1\n00:00:00,000 --> 00:00:01,000\nHi\n").mapValues { it.value.toByteArray() }
    // A 16 by 9 PNG encoded in memory.
    bodies["/thumb.png"] = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    bodies["/video.mp4"] = video
    return url("/watch")
}

fun launch(intent: Intent? = null, block: suspend ComposeHost.() -> Unit) =
    ComposeHost.host(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get(), block)

fun ComposeHost.shown(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Polls through until, so it fails after ten seconds if the toast never shows.
 */
fun ComposeHost.toasted(id: Int) = until { ShadowToast.showedToast(text(id)) }

/** The remote control's Play button (the bottom bar's Play is selectable). */
fun ComposeHost.clickPlay() = onNode(hasText(text(R.string.play)) and !isSelectable()).performClick()

/** With ranges, a Range request gets 206 and its part. */
class TestServer(private val ranges: Boolean = true) : NanoHTTPD("127.0.0.1", 0) {
    val bodies = HashMap<String, ByteArray>()
    val requests = mutableListOf<Pair<String, Map<String, String>>>()

    init {
        // Runs as a daemon so its thread does not keep the JVM alive.
        start(SOCKET_READ_TIMEOUT, true)
    }

    // Port 0 in the constructor lets the system pick a free port; listeningPort is the port
    // actually used.
    fun url(path: String) = "http://127.0.0.1:$listeningPort$path"

    override fun serve(session: IHTTPSession): Response {
        // Headers are copied, keyed by lower-case name as NanoHTTPD gives them, which is why tests
        // look up range and content-length.
        requests += session.uri to HashMap(session.headers)
        val body = bodies[session.uri] ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
        val range = session.headers["range"]?.takeIf { ranges }?.removePrefix("bytes=")?.split("-")
            ?: return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", body.inputStream(), body.size.toLong())
        val start = range[0].toInt()
        // Clamped to the last byte: bytes=1048576-1599999 on a 1,600,000-byte body sends 551,424
        // bytes with Content-Range bytes 1048576-1599999/1600000.
        val end = minOf(range[1].toInt(), body.size - 1)
        return newFixedLengthResponse(
            Response.Status.PARTIAL_CONTENT, "application/octet-stream",
            body.inputStream(start, end - start + 1), (end - start + 1).toLong(),
        ).apply { addHeader("Content-Range", "bytes $start-$end/${body.size}") }
    }
}

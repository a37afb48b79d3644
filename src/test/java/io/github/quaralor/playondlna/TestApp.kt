package io.github.quaralor.playondlna

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

val app get() = RuntimeEnvironment.getApplication()

fun text(id: Int): String = app.getString(id)

/** Writes a library folder, as the preparation of a shared link does. */
fun writeItem(id: String, title: String, kilobytes: Int = 1) = File(app.filesDir, "library/$id").run {
    mkdirs()
    File(this, "metadata.json").writeText(JSONObject().put("id", id).put("title", title).toString())
    File(this, "video.mp4").writeBytes(ByteArray(kilobytes * 1024))
}

/** Starts MainActivity with the intent and hosts its content. */
fun launch(intent: Intent? = null, block: suspend ComposeHost.() -> Unit) =
    ComposeHost.host(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get(), block)

fun ComposeHost.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun ComposeHost.toasted(id: Int) = until { ShadowToast.showedToast(text(id)) }

/** The remote control's Play button (the bottom bar's Play is selectable). */
fun ComposeHost.clickPlay() = onNode(hasText(text(R.string.play)) and !isSelectable()).performClick()

/** Serves fixed bodies on 127.0.0.1; with ranges, a Range request gets 206 and its part. */
class TestServer(private val ranges: Boolean = true) : NanoHTTPD("127.0.0.1", 0) {
    val bodies = HashMap<String, ByteArray>()
    val requests = mutableListOf<IHTTPSession>()

    init {
        start(SOCKET_READ_TIMEOUT, true)
    }

    fun url(path: String) = "http://127.0.0.1:$listeningPort$path"

    override fun serve(session: IHTTPSession): Response {
        requests += session
        val body = bodies[session.uri] ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
        val range = session.headers["range"]?.takeIf { ranges }?.removePrefix("bytes=")?.split("-")
            ?: return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", body.inputStream(), body.size.toLong())
        val start = range[0].toInt()
        val end = minOf(range[1].toInt(), body.size - 1)
        return newFixedLengthResponse(
            Response.Status.PARTIAL_CONTENT, "application/octet-stream",
            body.inputStream(start, end - start + 1), (end - start + 1).toLong(),
        ).apply { addHeader("Content-Range", "bytes $start-$end/${body.size}") }
    }
}

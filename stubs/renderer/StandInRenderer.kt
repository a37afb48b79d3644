// A plain stand-in for a DLNA media renderer (a device, not rebuilt), for runs and tests on
// 127.0.0.1. It answers SSDP M-SEARCH on a UDP port of its own, serves its device description over
// HTTP, and takes the AVTransport SOAP actions SetAVTransportURI, Play, Pause, Stop, Next, Previous and
// GetTransportInfo. "Playing" a URI means fetching it, in 1 KB blocks with readPauseMillis after each
// (a device's own pace); an item ends once its body is read. An M3U URI (ending in .m3u) is played as
// its items in order, where Next and Previous move; a renderer made with acceptsPlaylists = false
// refuses it with a SOAP fault.
package renderer

import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StandInRenderer(val name: String, private val acceptsPlaylists: Boolean = true) : NanoHTTPD("127.0.0.1", 0) {
    private val ssdp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    private val udn = "uuid:${UUID.randomUUID()}"
    private var uri: String? = null
    private var items = emptyList<String>()
    private var index = 0
    private var player: Thread? = null

    @Volatile var state = "NO_MEDIA_PRESENT"
        private set
    @Volatile var readPauseMillis = 0L

    val played = CopyOnWriteArrayList<String>() // the URIs whose bodies were read to their end, in order
    val actions = CopyOnWriteArrayList<String>() // the SOAP actions received, in order

    val ssdpAddress get() = "127.0.0.1:${ssdp.localPort}"
    val location get() = "http://127.0.0.1:$listeningPort/description.xml"

    fun startRenderer() = apply {
        start(SOCKET_READ_TIMEOUT, true)
        thread(isDaemon = true) { answerSearches() }
    }

    override fun stop() {
        super.stop()
        ssdp.close()
        synchronized(this) { halt() }
    }

    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                ssdp.receive(packet)
            } catch (e: IOException) {
                return
            }
            val search = String(packet.data, 0, packet.length)
            if (!search.startsWith("M-SEARCH") || !(search.contains(MEDIA_RENDERER) || search.contains("ssdp:all"))) continue
            // The answer carries only ST, USN and LOCATION, though the UPnP architecture also
            // requires CACHE-CONTROL, EXT and SERVER in a search answer.
            val answer = "HTTP/1.1 200 OK\r\nST: $MEDIA_RENDERER\r\nUSN: $udn::$MEDIA_RENDERER\r\nLOCATION: $location\r\n\r\n"
            ssdp.send(DatagramPacket(answer.toByteArray(), answer.length, packet.socketAddress))
        }
    }

    override fun serve(session: IHTTPSession): Response = when (session.uri) {
        "/description.xml" -> newFixedLengthResponse(Response.Status.OK, "text/xml", description())
        "/AVTransport/control" -> control(session)
        else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
    }

    /**
     * The description lists only AVTransport, with no SCPDURL or eventSubURL, though a UPnP
     * MediaRenderer also needs ConnectionManager and RenderingControl.
     */
    private fun description() = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>$MEDIA_RENDERER</deviceType>" +
        "<friendlyName>$name</friendlyName><UDN>$udn</UDN><serviceList><service><serviceType>$AV_TRANSPORT</serviceType>" +
        "<controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>"

    @Synchronized
    private fun control(session: IHTTPSession): Response {
        val body = HashMap<String, String>().also { session.parseBody(it) }["postData"].orEmpty()
        val action = session.headers["soapaction"].orEmpty().trim('"').substringAfter('#')
        actions += action
        // An action not named here, such as Seek, gets an empty success answer, where a UPnP
        // service returns fault 401 Invalid Action.
        when (action) {
            "SetAVTransportURI" -> {
                val uri = Regex("<CurrentURI>(.*?)</CurrentURI>").find(body)!!.groupValues[1].unescaped()
                if (!acceptsPlaylists && uri.endsWith(".m3u")) return fault(714, "Illegal MIME-type")
                halt()
                this.uri = uri
                state = "STOPPED"
            }
            "Play" -> if (state == "PAUSED_PLAYBACK") state = "PLAYING" else {
                val uri = uri ?: return fault(701, "Transition not available")
                items = try {
                    if (uri.endsWith(".m3u")) URL(uri).readText().lines().filter { it.isNotBlank() && !it.startsWith("#") } else listOf(uri)
                } catch (e: IOException) {
                    return fault(716, "Resource not found")
                }
                playFrom(0)
            }
            "Pause" -> if (state == "PLAYING") state = "PAUSED_PLAYBACK"
            "Stop" -> {
                halt()
                state = "STOPPED"
            }
            "Next" -> playFrom(index + 1)
            "Previous" -> playFrom(index - 1)
            "GetTransportInfo" -> return soap(action, "<CurrentTransportState>$state</CurrentTransportState>")
        }
        return soap(action, "")
    }

    private fun halt() {
        player?.interrupt()
        player = null
    }

    private fun playFrom(start: Int) {
        halt()
        if (start !in items.indices) {
            state = "STOPPED"
            return
        }
        index = start
        state = "PLAYING"
        player = thread(isDaemon = true) {
            for (i in start until items.size) {
                synchronized(this) { if (player == Thread.currentThread()) index = i else return@thread }
                if (!fetch(items[i])) return@thread
                played += items[i]
            }
            synchronized(this) { if (player == Thread.currentThread()) state = "STOPPED" }
        }
    }

    // Reads the body block by block; false when playback was stopped or moved on, or the body can't be read.
    private fun fetch(item: String): Boolean = try {
        URL(item).openStream().use { input ->
            val block = ByteArray(1024)
            while (input.read(block) >= 0) {
                Thread.sleep(readPauseMillis)
                while (state == "PAUSED_PLAYBACK") Thread.sleep(20)
            }
        }
        !Thread.currentThread().isInterrupted
    } catch (e: IOException) {
        false
    } catch (e: InterruptedException) {
        false
    }

    private fun soap(action: String, content: String) = newFixedLengthResponse(
        Response.Status.OK, "text/xml; charset=\"utf-8\"",
        envelope("<u:${action}Response xmlns:u=\"$AV_TRANSPORT\">$content</u:${action}Response>"),
    )

    /**
     * The detail is plain text, where UPnP wraps the code and text in a UPnPError element with
     * errorCode and errorDescription.
     */
    private fun fault(code: Int, description: String) = newFixedLengthResponse(
        Response.Status.INTERNAL_ERROR, "text/xml; charset=\"utf-8\"",
        envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>$code $description</detail></s:Fault>"),
    )

    private fun envelope(body: String) = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun String.unescaped() = replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")

    private companion object {
        const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    }
}

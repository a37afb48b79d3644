/*
 * Controls a renderer's AVTransport service through SOAP over HTTP. Every action is wrapped in an
 * envelope for instance 0 and posted to the control URL with a matching SOAPACTION header. setUri
 * sends the media URL with DIDL-Lite metadata and an optional SRT caption URL. The callers run
 * setUri, then the PLAY command, and may afterwards poll transportState.
 */
package io.github.quaralor.playondlna.dlna.control

import io.github.quaralor.playondlna.download.getOkHttpClient
import io.github.quaralor.playondlna.download.requireSuccessfulHttpStatus
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

enum class PlaybackCommand { PLAY, PAUSE, STOP, NEXT, PREVIOUS }

/**
 * PLAYER_MANAGED: the device gets the playlist as one M3U URL. PLAYONDLNA_MANAGED: the app sends one
 * item at a time.
 */
enum class PlaylistPlaybackMode { PLAYER_MANAGED, PLAYONDLNA_MANAGED }

/**
 * Version 1 service type. It serves both as the action element's namespace and in SOAPACTION.
 */
private const val SERVICE = "urn:schemas-upnp-org:service:AVTransport:1"

/**
 * The AVTransport SOAP actions of one device. A SOAP fault (a non-2xx answer) throws
 * HttpStatusException.
 */
class AvTransport(private val controlUrl: String) {

    fun setUri(uri: String, title: String, subtitleUri: String?) {
        // The subtitle URL goes into a sec:CaptionInfoEx element. Without a subtitle the DIDL
        // carries none.
        val subtitle = subtitleUri?.let { "<sec:CaptionInfoEx sec:type=\"srt\">$it</sec:CaptionInfoEx>" }.orEmpty()
        // The title is escaped inside the DIDL, and then the whole DIDL is escaped again for
        // CurrentURIMetaData. So a title with & becomes &amp;amp; in the envelope and &amp; once
        // the renderer unescapes the argument.
        val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
            "xmlns:sec=\"http://www.sec.co.kr/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${title.escaped()}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:*:*\">$uri</res>$subtitle</item></DIDL-Lite>"
        call("SetAVTransportURI", "<CurrentURI>${uri.escaped()}</CurrentURI><CurrentURIMetaData>${didl.escaped()}</CurrentURIMetaData>")
    }

    fun command(command: PlaybackCommand) = when (command) {
        // Speed 1 asks for normal playback speed.
        PlaybackCommand.PLAY -> call("Play", "<Speed>1</Speed>")
        PlaybackCommand.PAUSE -> call("Pause")
        PlaybackCommand.STOP -> call("Stop")
        PlaybackCommand.NEXT -> call("Next")
        PlaybackCommand.PREVIOUS -> call("Previous")
    }

    /**
     * The CurrentTransportState, such as PLAYING or STOPPED.
     */
    fun transportState(): String =
        Regex("<CurrentTransportState>(.*?)</CurrentTransportState>").find(call("GetTransportInfo"))?.groupValues?.get(1).orEmpty()

    /**
     * Returns the raw response body. transportState takes what it needs from it, and the other
     * actions ignore it.
     */
    private fun call(action: String, arguments: String = ""): String {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$SERVICE\">" +
            "<InstanceID>0</InstanceID>$arguments</u:$action></s:Body></s:Envelope>"
        // The SOAPACTION value is quoted and joins the service type and action with #.
        val request = Request.Builder().url(controlUrl)
            .header("SOAPACTION", "\"$SERVICE#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()
        // A non-2xx status, which is how renderers send a SOAP fault, throws before the body is
        // read.
        return getOkHttpClient().newCall(request).execute().use {
            requireSuccessfulHttpStatus(it.code, it.message, controlUrl)
            it.body.string()
        }
    }
}

/**
 * Ampersands are replaced first, so the entities added after them are not escaped twice.
 */
private fun String.escaped() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/*
 * Reads a UPnP device description over HTTP and turns it into a DlnaDevice. It only does so when
 * the description shows a media renderer with an AVTransport service. Tags are matched by local
 * name in any namespace, the first match wins, and a missing tag reads as empty text.
 */
package io.github.quaralor.playondlna.dlna

import io.github.quaralor.playondlna.download.getOkHttpClient
import io.github.quaralor.playondlna.download.requireSuccessfulHttpStatus
import okhttp3.Request
import org.w3c.dom.Element
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

/**
 * A media renderer: location is its device description URL, controlUrl its AVTransport control URL.
 */
data class DlnaDevice(
    val location: String,
    val usn: String,
    val name: String,
    val controlUrl: String,
)

/**
 * A playlist as given to renderers. Its id names the M3U path served by MediaServer, and its name
 * is the title sent with SetAVTransportURI.
 */
data class DlnaPlaylist(
    val id: String,
    val name: String,
)

/**
 * Reads the device description at location. Null when it is no MediaRenderer with an AVTransport
 * service; throws when the location can't be reached.
 */
fun fetchDevice(location: String): DlnaDevice? {
    /**
     * A non-2xx status throws before parsing. use closes the response once the document is built.
     */
    val xml = getOkHttpClient().newCall(Request.Builder().url(location).build()).execute().use { response ->
        requireSuccessfulHttpStatus(response.code, response.message, location)
        response.body.byteStream().let {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(it)
        }
    }
    /**
     * Only the first device element in document order is checked for the renderer type.
     */
    val device = xml.getElementsByTagNameNS("*", "device").item(0) as? Element ?: return null
    if (!device.text("deviceType").startsWith("urn:schemas-upnp-org:device:MediaRenderer:")) return null
    /**
     * Services are searched across the whole document, including those of embedded devices.
     */
    val services = xml.getElementsByTagNameNS("*", "service")
    val avTransport = (0 until services.length).map { services.item(it) as Element }
        .firstOrNull { it.text("serviceType").startsWith("urn:schemas-upnp-org:service:AVTransport:") } ?: return null
    return DlnaDevice(
        location,
        device.text("UDN"),
        device.text("friendlyName"),
        URL(URL(location), avTransport.text("controlURL")).toString(),
    )
}

/**
 * The trimmed text of the first descendant with that local name, or an empty string when there is
 * none.
 */
private fun Element.text(tag: String) = getElementsByTagNameNS("*", tag).item(0)?.textContent?.trim().orEmpty()

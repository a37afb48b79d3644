// Stand-in for NewPipe Extractor's downloader API (not served by the registries here): the app
// implements Downloader, and extractors send their HTTP requests through it.
package org.schabi.newpipe.extractor.downloader

/**
 * This stub has only execute, unlike the library's Downloader, which also has get, head and post
 * helpers that build a Request.
 */
abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
) {
    fun httpMethod() = httpMethod
    fun url() = url
    fun headers() = headers
    fun dataToSend() = dataToSend
}

class Response(
    private val responseCode: Int,
    private val responseMessage: String,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String?,
    private val latestUrl: String,
) {
    fun responseCode() = responseCode
    fun responseMessage() = responseMessage
    fun responseHeaders() = responseHeaders
    fun responseBody() = responseBody ?: ""
    fun latestUrl() = latestUrl
}

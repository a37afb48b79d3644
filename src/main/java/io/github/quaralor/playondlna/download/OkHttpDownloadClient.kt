/*
 * Implements the extractor's Downloader by turning each extractor Request into a blocking OkHttp
 * call and wrapping the reply in an extractor Response. GET requests to media.ccc.de conference
 * URLs are answered locally with a stub that has an empty logo_url. Non-2xx statuses raise
 * HttpStatusException. Other I/O failures surface as RuntimeException.
 */
package io.github.quaralor.playondlna.download

import android.util.Log

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

class OkHttpDownloadClient : Downloader() {
    private val client = createExtractorHttpClient()

    override fun execute(request: Request): Response {
        // Conference details are not needed; answer with a minimal stub instead of fetching them
        if (request.httpMethod() == "GET" && request.url().isMediaCccConferenceUrl()) {
            Log.i("OkHttpDownloadClient", "Skipping unused media.ccc.de conference details: ${request.url()}")
            return Response(200, "OK", emptyMap(), "{\"logo_url\":\"\"}", request.url())
        }

        val body = request.body()

        val builder = okhttp3.Request.Builder()
            .url(request.url())
            .method(request.httpMethod(), body)

        // Multi-valued headers are sent as one header with values joined by ';', e.g. [a, b]
        // becomes "a;b".
        request.headers().forEach { (key, value) ->
            builder.addHeader(key, value.joinToString(";"))
        }

        try {
            val response = client.newCall(builder.build()).execute()
            // string() consumes the body, so it is read once here, before the status check, and
            // reused for logging and the Response.
            val responseBodyString = response.body?.string()
            Log.i("OkHttpDownloadClient", "${request.httpMethod()} | ${request.url()} | $body - ${response.code} | contentType=${response.header("Content-Type")}, bodyLength=${responseBodyString?.length ?: 0}")
            // Runs before the Response is built, e.g. a 404 throws, while 200 through 299 pass.
            requireSuccessfulHttpStatus(response.code, response.message, response.request.url.toString())
            return Response(
                response.code,
                response.message,
                response.headers.toMultimap(),
                responseBodyString,
                response.request.url.toString()
            )
        } catch (e: HttpStatusException) {
            // Rethrown unchanged because it is itself an IOException and would otherwise be
            // wrapped by the next catch.
            throw e
        } catch (e: IOException) {
            throw RuntimeException("HTTP error", e)
        }
    }

    private fun Request.body(): RequestBody? {
        val dataToSend = this.dataToSend()
        return if (dataToSend != null) {
            Log.i("Body", String(dataToSend))
            // Only the first Content-Type value is used. An unparseable value makes
            // toMediaTypeOrNull return null, so the body has no media type.
            val contentType = (this.headers()["Content-Type"]?.first() ?: "application/octet-stream").toMediaTypeOrNull()
            dataToSend.toRequestBody(contentType)
        } else if (this.httpMethod() == "POST") {
            "".toRequestBody("text/plain".toMediaTypeOrNull())
        } else null
    }
}

/**
 * Only the read timeout is set, to 30 seconds.
 */
internal fun createExtractorHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

internal fun String.isMediaCccConferenceUrl(): Boolean =
    startsWith("https://api.media.ccc.de/public/conferences/")

internal fun requireSuccessfulHttpStatus(
    statusCode: Int,
    statusMessage: String,
    url: String,
) {
    // Both ends are inclusive, so 299 passes and 300 throws.
    if (statusCode !in 200..299) {
        throw HttpStatusException(
            statusCode = statusCode,
            statusMessage = statusMessage,
            url = url,
        )
    }
}

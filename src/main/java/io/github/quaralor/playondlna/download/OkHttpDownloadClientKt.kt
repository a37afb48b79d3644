package io.github.quaralor.playondlna.download

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Separate from the download client: 30 s read timeout, other settings default.
 */
internal fun createExtractorHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

/**
 * Plain prefix match, so only this https host and path count.
 */
internal fun String.isMediaCccConferenceUrl(): Boolean =
    startsWith("https://api.media.ccc.de/public/conferences/")

internal fun requireSuccessfulHttpStatus(
    statusCode: Int,
    statusMessage: String,
    url: String,
) {
    // Any status outside 200..299 fails, including 1xx and 3xx.
    if (statusCode !in 200..299) {
        throw HttpStatusException(
            statusCode = statusCode,
            statusMessage = statusMessage,
            url = url,
        )
    }
}

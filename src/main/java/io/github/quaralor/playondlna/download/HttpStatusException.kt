/*
 * IOException that keeps the status code, with code, message and URL in its text.
 */
package io.github.quaralor.playondlna.download

import java.io.IOException

class HttpStatusException(
    val statusCode: Int,
    statusMessage: String,
    url: String,
) : IOException("HTTP $statusCode $statusMessage for $url")

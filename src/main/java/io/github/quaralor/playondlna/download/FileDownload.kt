/*
 * Downloads files over one shared OkHttp client in one-mebibyte Range requests. Each answer is
 * written straight into a RandomAccessFile at its chunk's offset. The first Content-Range answer
 * gives the total size, and that decides how many further requests follow.
 */
package io.github.quaralor.playondlna.download

import android.util.Log

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.Channels
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One shared client that keeps up to 8 idle connections for 5 minutes and retries failed
 * connections.
 */
private val okHttpClient = OkHttpClient.Builder()
    .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
    .retryOnConnectionFailure(true)
    .build()

/**
 * The device lookups and SOAP calls use it too, so every request shares the same connection pool.
 */
internal fun getOkHttpClient(): OkHttpClient = okHttpClient

/**
 * Binary megabytes, so 1572864 bytes gives "1.5 MB". The default locale may use a comma.
 */
private fun formatBytes(bytes: Long): String = "%.1f MB".format(bytes.toDouble() / 1024 / 1024)

/**
 * 1 shl 20 is 1048576 bytes per request.
 */
private const val CHUNK_BYTES = 1L shl 20

/**
 * Downloads url into target in Chunks: Range requests, each written into its place in the file. A
 * server that ignores ranges answers the first request with the whole file, which is kept as it is.
 */
internal fun downloadFile(url: String, target: File) {
    RandomAccessFile(target, "rw").use { file ->
        file.setLength(0)
        // The first request asks for bytes 0-1048575. setLength(0) above drops anything left from
        // an earlier download into the same file.
        var chunk = Chunk(0, CHUNK_BYTES - 1, -1)
        while (true) {
            val request = Request.Builder().url(url).header("Range", "bytes=${chunk.start}-${chunk.end}").build()
            getOkHttpClient().newCall(request).execute().use { response ->
                requireSuccessfulHttpStatus(response.code, response.message, url)
                // transferFrom writes from the chunk's start until the stream ends. So a server
                // that sends the whole file with 200 has it land at offset 0.
                file.channel.transferFrom(Channels.newChannel(response.body.byteStream()), chunk.start, Long.MAX_VALUE)
                // Any successful status other than 206 Partial Content ends the download with what
                // was written.
                if (response.code != 206) return
                // For example, Content-Range bytes 0-1048575/3000000 gives 3000000. A missing
                // total or * ends the download after this chunk.
                val total = response.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: return
                Log.i("downloadFile", "${formatBytes(chunk.end + 1)} of ${formatBytes(total)}")
                if (chunk.end + 1 >= total) return
                // The next chunk follows the last byte written, clipped to total-1. With a total
                // of 3000000, the chunks run 0-1048575, 1048576-2097151, then 2097152-2999999,
                // after which the check above returns.
                chunk = Chunk(chunk.end + 1, minOf(chunk.end + CHUNK_BYTES, total - 1), total)
            }
        }
    }
}

package io.github.quaralor.playondlna.download

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * One shared client that keeps up to 8 idle connections for 5 minutes and retries failed
 * connections.
 */
private val okHttpClient = OkHttpClient.Builder()
    .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
    .retryOnConnectionFailure(true)
    .build()

internal fun getOkHttpClient(): OkHttpClient = okHttpClient

/**
 * Binary megabytes, so 1572864 bytes gives "1.5 MB". The default locale may use a comma.
 */
private fun formatBytes(bytes: Long): String = "%.1f MB".format(bytes.toDouble() / 1024 / 1024)

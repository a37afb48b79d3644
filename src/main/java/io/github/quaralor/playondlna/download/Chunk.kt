/*
 * Holds a byte range, start and end, with the total byte count.
 */
package io.github.quaralor.playondlna.download

internal data class Chunk(
    val start: Long,
    val end: Long,
    val totalBytes: Long,
)

/*
 * Pairs a current playlist position with the total; equality compares both values.
 */
package io.github.quaralor.playondlna.preparation

data class PlaylistPosition(
    val current: Int,
    val total: Int
)

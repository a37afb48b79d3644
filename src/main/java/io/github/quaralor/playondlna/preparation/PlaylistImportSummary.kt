/*
 * Holds the counts of added and skipped entries from one playlist import.
 */
package io.github.quaralor.playondlna.preparation

data class PlaylistImportSummary(
    val addedEntries: Int,
    val skippedEntries: Int
)

/*
 * Takes only the first list the flow emits, so later changes to the favorites are ignored, and
 * returns the devices in that list's order.
 */
package io.github.quaralor.playondlna.dlna

import io.github.quaralor.playondlna.AppLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Fetches each favorite device location in turn and keeps only the ones that respond.
 *
 * A location for which [fetchDevice] throws is logged as not reachable and skipped;
 * a location for which it returns null is skipped as well.
 */
suspend fun discoverFavoriteDevices(
    favoriteLocations: Flow<List<String>>,
    fetchDevice: (String) -> DlnaDevice?,
): List<DlnaDevice> = favoriteLocations.first().mapNotNull { location ->
    try {
        // Runs synchronously, so each location waits for the previous fetch to finish.
        fetchDevice(location)
    } catch (e: Exception) {
        AppLog.w("loadManualDevices", "$location not reachable")
        // Null lets mapNotNull drop this location instead of aborting the remaining fetches.
        null
    }
}

/*
 * Navigates, when called as a no-argument function, to the playlist route with the playlist's id
 * as the last path segment; a playlist with id p goes to "$PLAYLIST_ROUTE/p".
 */
package io.github.quaralor.playondlna.ui

import androidx.navigation.NavHostController
import io.github.quaralor.playondlna.PLAYLIST_ROUTE
import io.github.quaralor.playondlna.model.Playlist

// Opens the details of a playlist.
internal class PlaylistOpenAction(
    private val navController: NavHostController,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() = navController.navigate("$PLAYLIST_ROUTE/${playlist.id}")
}

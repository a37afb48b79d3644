/*
 * Renders one playlist of a lazy list as a clickable card. The class is built once with the
 * playlists, the library state and the shared rename and delete state, and is then invoked once
 * per index. Each call resolves the playlist's video ids against the current library, passes the
 * resolved items to the card content, and opens the playlist on tap.
 */
package io.github.quaralor.playondlna.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.github.quaralor.playondlna.model.LibraryItem
import io.github.quaralor.playondlna.model.Playlist

internal class PlaylistItemContent(
    private val items: List<Playlist>,
    private val navController: NavHostController,
    private val libraryItems: State<List<LibraryItem>>,
    private val onPlayPlaylist: (Playlist, List<LibraryItem>) -> Unit,
    private val renaming: MutableState<Playlist?>,
    private val deleting: MutableState<Playlist?>,
) {

    /**
     * The index must be a valid position in items, or items[index] throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reading libraryItems.value below ties this item to library updates. Each video id scans
        // the library and takes the first match, so a repeated id yields a repeated item.
        val playlist = items[index]
        // Library items of this playlist in playlist order; ids without a library entry are skipped
        val playlistItems = playlist.videoIds.mapNotNull { videoId ->
            libraryItems.value.firstOrNull { it.metadata.id == videoId }
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clickable(
                    onClick = remember(navController, playlist) {
                        // Keyed on navController and playlist, so recompositions reuse one click
                        // action until either of them changes.
                        PlaylistOpenAction(navController, playlist)
                    },
                ),
            content = {
                PlaylistCardContent(
                    onPlayPlaylist = onPlayPlaylist,
                    item = playlist,
                    playableItems = playlistItems,
                    renaming = renaming,
                    deleting = deleting,
                )
            },
        )
    }
}

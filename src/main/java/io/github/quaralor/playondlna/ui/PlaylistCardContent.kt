/*
 * Renders one playlist as a row: its name and video count, then play, rename and delete buttons.
 * The card holds no state of its own. Play hands the playlist and its playable items to the
 * caller's callback. Rename and delete only store the playlist in caller-owned state.
 */
package io.github.quaralor.playondlna.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.quaralor.playondlna.R
import io.github.quaralor.playondlna.model.LibraryItem
import io.github.quaralor.playondlna.model.Playlist

@Composable
internal fun ColumnScope.PlaylistCardContent(
    item: Playlist,
    playableItems: List<LibraryItem>,
    onPlayPlaylist: (Playlist, List<LibraryItem>) -> Unit,
    renaming: MutableState<Playlist?>,
    deleting: MutableState<Playlist?>,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column whatever width the three buttons leave, which pushes
        // the buttons to the row's end.
        Column(Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium)
            // The count comes from videoIds, not playableItems, so five ids with three playable
            // items still shows five.
            Text(
                stringResource(R.string.playlist_video_count, item.videoIds.size),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Disabled while playableItems is empty, so this button never passes an empty list.
        IconButton(onClick = { onPlayPlaylist(item, playableItems) }, enabled = playableItems.isNotEmpty()) {
            Icon(Icons.Default.PlayArrow, "Play Playlist")
        }
        // Clearing renaming back to null is left to whatever reads it.
        IconButton(onClick = { renaming.value = item }) {
            Icon(Icons.Default.Edit, "Rename")
        }
        IconButton(onClick = { deleting.value = item }) {
            Icon(Icons.Default.Delete, "Delete")
        }
    }
}

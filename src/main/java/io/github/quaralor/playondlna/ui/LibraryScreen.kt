/*
 * Shows the library as two tabs: index 0 lists the prepared videos, and index 1 hands everything
 * to PlaylistsScreen. The selected index is kept with rememberSaveable, so it survives activity
 * recreation. The video tab loads both the library and the playlists when it enters composition,
 * then lists the items. It drives a single add-to-playlist dialog through the `adding` state:
 * pressing + on a row sets it, and either dismissing the dialog or choosing a playlist clears it.
 */
package io.github.quaralor.playondlna.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.github.quaralor.playondlna.R
import io.github.quaralor.playondlna.model.LibraryItem
import io.github.quaralor.playondlna.model.LibraryViewModel
import io.github.quaralor.playondlna.model.Playlist
import io.github.quaralor.playondlna.model.PlaylistViewModel
import io.github.quaralor.playondlna.preparation.MediaModel

/**
 * The Library destination: the prepared videos, and the playlists.
 */
@Composable
fun LibraryScreen(
    libraryViewModel: LibraryViewModel,
    playlistViewModel: PlaylistViewModel,
    mediaModel: MediaModel,
    navController: NavHostController,
    onPlayPlaylist: (Playlist, List<LibraryItem>) -> Unit,
) {
    val tab = rememberSaveable { mutableStateOf(0) }
    Column {
        PrimaryTabRow(tab.value) {
            // The list order fixes the tab indexes: videos is 0 and playlists is 1, matching the
            // check below.
            listOf(R.string.library_videos, R.string.library_playlists).forEachIndexed { index, label ->
                Tab(tab.value == index, { tab.value = index }, text = { Text(stringResource(label)) })
            }
        }
        if (tab.value == 0) {
            LibraryVideos(libraryViewModel, playlistViewModel)
        } else {
            PlaylistsScreen(playlistViewModel, libraryViewModel, mediaModel, navController, onPlayPlaylist)
        }
    }
}

@Composable
private fun LibraryVideos(libraryViewModel: LibraryViewModel, playlistViewModel: PlaylistViewModel) {
    // Holds the item whose dialog is open; because this is plain remember, an open dialog is not
    // restored after recreation.
    val adding = remember { mutableStateOf<LibraryItem?>(null) }
    // Keyed on Unit, the loads run once each time this tab enters composition; switching to
    // playlists and back removes and re-adds it, so both lists are loaded again.
    LaunchedEffect(Unit) {
        libraryViewModel.loadLibrary()
        playlistViewModel.loadPlaylists()
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        // Items are keyed by their metadata id; LazyColumn rejects two items with the same key, so
        // ids in the library must be unique.
        items(libraryViewModel.items.value, key = { it.metadata.id }) { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.metadata.title, Modifier.weight(1f))
                IconButton({ adding.value = item }) { Icon(Icons.Default.Add, stringResource(R.string.add_to_playlist)) }
            }
        }
    }
    adding.value?.let { item ->
        AddToPlaylistDialog(playlistViewModel.playlists.value, { adding.value = null }) { playlistId ->
            playlistViewModel.addVideo(playlistId, item.metadata.id)
            adding.value = null
        }
    }
}

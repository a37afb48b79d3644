/*
 * Draws the playlist screens: a list of all playlists, or the details of one playlist when the
 * navigation entry carries a "playlistId" argument that matches a loaded playlist. Data comes from
 * PlaylistViewModel and LibraryViewModel, whose playlists and library items are read as state, so
 * the screen recomposes when either loads or changes. Create, rename and delete dialogs are driven
 * by three remembered state holders. Row actions set these holders, and a non-null or true value
 * opens the matching dialog below the main content. The play action hands the playlist and its
 * resolved library items to the caller's onPlayPlaylist callback.
 */
package io.github.quaralor.playondlna.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
 * Stays on the overview list whenever playlistId is absent or matches no loaded playlist. This
 * includes the moment before loadPlaylists has filled the state, after which the details view
 * takes over.
 */
@Composable
fun PlaylistsScreen(
    playlistViewModel: PlaylistViewModel,
    libraryViewModel: LibraryViewModel,
    mediaModel: MediaModel,
    navController: NavHostController,
    onPlayPlaylist: (Playlist, List<LibraryItem>) -> Unit
) {
    val playlists = playlistViewModel.playlists
    val libraryItems = libraryViewModel.items
    val backStackEntry = navController.currentBackStackEntry
    val playlistId = backStackEntry?.arguments?.getString("playlistId")
    val showCreate = remember { mutableStateOf(false) }
    val renameTarget = remember { mutableStateOf<Playlist?>(null) }
    val deleteTarget = remember { mutableStateOf<Playlist?>(null) }

    // Keyed on Unit, so both loads run once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        playlistViewModel.loadPlaylists()
        libraryViewModel.loadLibrary()
    }

    // The id is matched against the current snapshot of playlists, so a playlist deleted elsewhere
    // makes the details view fall back to the list.
    val selectedPlaylist = playlists.value.firstOrNull { it.id == playlistId }
    if (playlistId != null && selectedPlaylist != null) {
        // Keyed on the view model and the playlist, so the callback keeps one identity across
        // recompositions and is rebuilt only when the shown playlist changes.
        val removeVideo = remember(playlistViewModel, selectedPlaylist) {
            { videoId: String ->
                playlistViewModel.removeVideo(selectedPlaylist.id, videoId)
            }
        }
        PlaylistDetails(
            playlist = selectedPlaylist,
            model = libraryViewModel,
            mediaModel = mediaModel,
            removeVideo = removeVideo,
            onPlayPlaylist = onPlayPlaylist
        )
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Needs no remember key, because showCreate is itself remembered and keeps the same
            // holder for the screen's lifetime.
            val onCreate = remember { { showCreate.value = true } }
            Button(
                onClick = onCreate,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                CreatePlaylistButtonContent()
            }
            if (playlists.value.isEmpty()) {
                Text(
                    text = stringResource(R.string.no_playlists),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 32.dp)
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Playlist ids are used as keys, so rows keep their state when playlists are
                    // added, removed or reordered. This assumes ids are unique.
                    items(
                        playlists.value,
                        key = { it.id }
                    ) { playlist ->
                        PlaylistRow(
                            playlist = playlist,
                            navController = navController,
                            items = libraryItems.value,
                            onPlayPlaylist = onPlayPlaylist,
                            renameTarget = renameTarget,
                            deleteTarget = deleteTarget
                        )
                    }
                }
            }
        }
    }

    // These dialogs sit outside the if/else, so they stay open across recompositions of either
    // view as long as their state is set.
    if (showCreate.value) {
        val onDismissCreate = remember { { showCreate.value = false } }
        // Confirming creates the playlist and closes the dialog in the same click. The name is
        // passed exactly as typed.
        val onCreateConfirm = remember(playlistViewModel) {
            { name: String ->
                playlistViewModel.createPlaylist(name)
                showCreate.value = false
            }
        }
        PlaylistNameDialog(
            title = R.string.create_playlist,
            initialName = "",
            onDismiss = onDismissCreate,
            onConfirm = onCreateConfirm
        )
    }

    // A row sets renameTarget to open this dialog. Confirming or dismissing sets it back to null,
    // which removes the dialog.
    renameTarget.value?.let { playlist ->
        val onDismissRename = remember { { renameTarget.value = null } }
        val onRenameConfirm = remember(playlistViewModel, playlist) {
            { name: String ->
                playlistViewModel.renamePlaylist(playlist.id, name)
                renameTarget.value = null
            }
        }
        PlaylistNameDialog(
            title = R.string.rename_playlist,
            initialName = playlist.name,
            onDismiss = onDismissRename,
            onConfirm = onRenameConfirm
        )
    }

    deleteTarget.value?.let { playlist ->
        val onDismissDelete = remember { { deleteTarget.value = null } }
        // Only the confirm button deletes. The cancel button and a dismiss request both just clear
        // deleteTarget, leaving the playlist untouched.
        AlertDialog(
            onDismissRequest = onDismissDelete,
            confirmButton = {
                Button(
                    onClick = {
                        playlistViewModel.deletePlaylist(playlist.id)
                        deleteTarget.value = null
                    }
                ) {
                    DeleteButtonContent()
                }
            },
            dismissButton = {
                Button(onClick = { deleteTarget.value = null }) {
                    CancelButtonContent()
                }
            },
            title = { DeletePlaylistTitle() },
            text = {
                Text(
                    text = stringResource(
                        R.string.delete_playlist_message,
                        playlist.name
                    )
                )
            }
        )
    }
}

/**
 * Resolves the playlist's video ids against the library and shows a play button, a note about ids
 * with no library match, and one removable row per resolved video.
 */
@Composable
private fun PlaylistDetails(
    playlist: Playlist,
    model: LibraryViewModel,
    mediaModel: MediaModel,
    removeVideo: (String) -> Unit,
    onPlayPlaylist: (Playlist, List<LibraryItem>) -> Unit
) {
    // When two library items share an id, associateBy keeps the last one.
    val itemsById = model.items.value.associateBy { it.metadata.id }
    // Counts occurrences, not distinct ids. For videoIds [a, b, a, c] with only a and c in the
    // library, missingCount is 1 and items is [a, a, c].
    val missingCount = playlist.videoIds.count { !itemsById.containsKey(it) }
    val items = playlist.videoIds.mapNotNull { itemsById[it] }
    // Both flags are keyed on the playlist id, so opening another playlist resets them to false.
    val noPlayableTrigger = remember(playlist.id) { mutableStateOf(false) }
    val playTrigger = remember(playlist.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = playlist.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall
            )
            // Remember compares keys with equals, so an equal items list on a later recomposition
            // keeps the same lambda.
            val onPlayClick = remember(items, onPlayPlaylist, playlist, noPlayableTrigger, playTrigger) {
                {
                    // Playback is started at most once per playlist
                    when {
                        // With nothing resolvable, nothing plays and the flag turns on the message
                        // below.
                        items.isEmpty() -> noPlayableTrigger.value = true
                        playTrigger.value -> Unit
                        else -> {
                            playTrigger.value = true
                            onPlayPlaylist(playlist, items)
                        }
                    }
                    // Ending on Unit makes the lambda's result Unit, matching onClick's () -> Unit
                    // type.
                    Unit
                }
            }
            // Once playback starts, the button stays disabled until the playlist id changes and
            // playTrigger is recreated.
            IconButton(
                onClick = onPlayClick,
                enabled = !playTrigger.value
            ) {
                PlayIconContent()
            }
        }

        if (missingCount > 0) {
            Text(
                text = stringResource(
                    R.string.playlist_missing_videos,
                    missingCount
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Once set, the message stays for this playlist id, even if library items load later.
        if (noPlayableTrigger.value) {
            Text(
                text = stringResource(R.string.playlist_no_playable_videos),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        if (items.isEmpty()) {
            Text(
                text = stringResource(R.string.no_playlist_videos),
                modifier = Modifier.padding(top = 24.dp)
            )
        } else {
            // With the [a, a, c] example the keys are "0 a", "1 a" and "2 c", which are unique
            // even though a appears twice.
            LazyColumn {
                // Rows are keyed by position and item id, as a video can be in a playlist twice.
                itemsIndexed(
                    items,
                    key = { index, item -> "$index ${item.metadata.id}" }
                ) { _, item ->
                    PlaylistDetailRow(
                        item = item,
                        mediaModel = mediaModel,
                        onRemoveVideo = removeVideo
                    )
                }
            }
        }
    }
}

/**
 * Edits a playlist name for both create and rename. The caller supplies the title resource and
 * what happens on confirm and dismiss.
 */
@Composable
private fun PlaylistNameDialog(
    title: Int,
    initialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // initialName is read only when the dialog first enters composition. Because the caller
    // removes the dialog on close, each opening starts from the given name.
    val nameState = remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(nameState.value) },
                enabled = nameState.value.isNotBlank()
            ) {
                SaveButtonContent()
            }
        },
        dismissButton = {
            Button(onClick = onDismiss) {
                CancelButtonContent()
            }
        },
        title = { Text(text = stringResource(title)) },
        text = {
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                label = { NameLabelContent() }
            )
        }
    )
}

/**
 * Shows one full-width button per playlist. A tap reports only that playlist's id, and the dialog
 * does not close itself, so the caller decides whether to dismiss.
 */
@Composable
fun AddToPlaylistDialog(
    playlists: List<Playlist>,
    onDismiss: () -> Unit,
    onPlaylistSelected: (String) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AddToPlaylistConfirmContent()
        },
        dismissButton = {
            Button(onClick = onDismiss) {
                CloseButtonContent()
            }
        },
        title = { AddToPlaylistTitle() },
        text = {
            if (playlists.isEmpty()) {
                Text(text = stringResource(R.string.no_playlists_to_add))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each button's callback is remembered per playlist and selection callback, so
                    // its identity stays stable while the list is unchanged.
                    playlists.forEach { playlist ->
                        val onClick = remember(onPlaylistSelected, playlist) {
                            { onPlaylistSelected(playlist.id) }
                        }
                        Button(
                            onClick = onClick,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            PlaylistButtonLabel(playlist)
                        }
                    }
                }
            }
        }
    )
}

/**
 * Hands a one-element list with this playlist, the latest library items wrapped by
 * rememberUpdatedState, and the shared dialog state holders to PlaylistItemContent. It then
 * invokes the result with this item scope and 0.
 */
@Composable
private fun LazyItemScope.PlaylistRow(
    playlist: Playlist,
    navController: NavHostController,
    items: List<LibraryItem>,
    onPlayPlaylist: (Playlist, List<LibraryItem>) -> Unit,
    renameTarget: MutableState<Playlist?>,
    deleteTarget: MutableState<Playlist?>
) {
    PlaylistItemContent(
        listOf(playlist),
        navController,
        rememberUpdatedState(items),
        onPlayPlaylist,
        renameTarget,
        deleteTarget
    )(this, 0)
}

/**
 * Shows the video title with a remove button that reports the item's metadata id to onRemoveVideo.
 */
@Composable
private fun PlaylistDetailRow(
    item: LibraryItem,
    mediaModel: MediaModel,
    onRemoveVideo: (String) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = item.metadata.title, modifier = Modifier.weight(1f))
        TextButton(onClick = { onRemoveVideo(item.metadata.id) }) {
            Text(text = stringResource(R.string.remove_from_playlist))
        }
    }
}

/**
 * Small wrappers that give each button, title, icon and label its string resource.
 */
@Composable private fun CreatePlaylistButtonContent() { Text(text = stringResource(R.string.create_playlist)) }
@Composable private fun DeleteButtonContent() { Text(text = stringResource(R.string.delete)) }
@Composable private fun CancelButtonContent() { Text(text = stringResource(R.string.cancel)) }
@Composable private fun DeletePlaylistTitle() { Text(text = stringResource(R.string.delete_playlist)) }
/**
 * The play string is the icon's content description, which screen readers announce.
 */
@Composable private fun PlayIconContent() { Icon(Icons.Default.PlayArrow, stringResource(R.string.play)) }
@Composable private fun SaveButtonContent() { Text(text = stringResource(R.string.save)) }
@Composable private fun NameLabelContent() { Text(text = stringResource(R.string.playlist_name)) }
@Composable private fun AddToPlaylistConfirmContent() {}
/**
 * Uses the same cancel string as CancelButtonContent.
 */
@Composable private fun CloseButtonContent() { Text(text = stringResource(R.string.cancel)) }
@Composable private fun AddToPlaylistTitle() { Text(text = stringResource(R.string.add_to_playlist)) }
@Composable private fun PlaylistButtonLabel(playlist: Playlist) {
    Text(text = playlist.name)
}

/*
 * Starts the app and wires its parts together. onCreate sets up the NewPipe extractor with an
 * OkHttp-based download client, then builds the library, playlist, media and device models. The
 * media and device models share one toast channel, which a main-thread coroutine turns into
 * Android toasts. Text shared through ACTION_SEND goes to the media model before the content is
 * set. The composable app remembers the playlist chosen for playing and shows a bottom bar that
 * switches between Play and Library. A third route shows one playlist, keyed by its id.
 */
package io.github.quaralor.playondlna

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import io.github.quaralor.playondlna.dlna.DlnaPlaylist
import io.github.quaralor.playondlna.download.OkHttpDownloadClient
import io.github.quaralor.playondlna.model.DlnaDevicesListScreenModel
import io.github.quaralor.playondlna.model.LibraryItem
import io.github.quaralor.playondlna.model.LibraryViewModel
import io.github.quaralor.playondlna.model.Playlist
import io.github.quaralor.playondlna.model.PlaylistViewModel
import io.github.quaralor.playondlna.preparation.MediaModel
import io.github.quaralor.playondlna.ui.DlnaListScreen
import io.github.quaralor.playondlna.ui.LibraryScreen
import io.github.quaralor.playondlna.ui.PlaylistsScreen
import io.github.quaralor.playondlna.ui.ToastEvent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.schabi.newpipe.extractor.NewPipe

/**
 * Route names for the NavHost. The playlist route appends a {playlistId} argument after a slash,
 * so one playlist's route looks like playlist/abc.
 */
internal const val PLAY_ROUTE = "play"
internal const val LIBRARY_ROUTE = "library"
internal const val PLAYLIST_ROUTE = "playlist"

/**
 * The app's start: creates the models, prepares a link shared to it, shows each ToastEvent, and
 * shows the Play and Library destinations.
 */
class MainActivity : ComponentActivity() {
    /**
     * Lives as long as the activity. onDestroy cancels it, which also ends the toast loop.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any model is built, so any stream extraction started afterwards finds the
        // download client in place.
        NewPipe.init(OkHttpDownloadClient())
        // UNLIMITED, so a model's send never suspends while waiting for the UI loop to catch up.
        val toasts = Channel<ToastEvent>(Channel.UNLIMITED)
        val libraryViewModel = LibraryViewModel(this)
        val playlistViewModel = PlaylistViewModel(this)
        val mediaModel = MediaModel(libraryViewModel, toasts)
        val dlnaModel = DlnaDevicesListScreenModel(this, toasts)
        // MainScope runs on the main dispatcher, so Toast.makeText is called on the UI thread. The
        // loop ends when onDestroy cancels the scope.
        scope.launch {
            for (event in toasts) when (event) {
                is ToastEvent.Show -> Toast.makeText(this@MainActivity, event.messageResId, Toast.LENGTH_SHORT).show()
            }
        }
        // Only share intents are handled. A share without EXTRA_TEXT leaves the media model idle.
        // prepare launches on the model's own IO scope, so onCreate does not wait for the
        // download.
        if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT)?.let(mediaModel::prepare)
        setContent {
            MaterialTheme {
                PlayOnDlnaApp(libraryViewModel, playlistViewModel, mediaModel, dlnaModel)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}

@Composable
private fun PlayOnDlnaApp(
    libraryViewModel: LibraryViewModel,
    playlistViewModel: PlaylistViewModel,
    mediaModel: MediaModel,
    dlnaModel: DlnaDevicesListScreenModel,
) {
    val navController = rememberNavController()
    val currentEntry by navController.currentBackStackEntryAsState()
    // The playlist last chosen for playing and its items, kept across recompositions. It is null
    // until onPlayPlaylist runs, and the Play destination reads it.
    val playing = remember { mutableStateOf<Pair<DlnaPlaylist, List<LibraryItem>>?>(null) }
    // Stores the choice and opens Play. popUpTo(PLAY_ROUTE) first removes the entries above the
    // start Play entry, so opening a playlist from Library or a playlist screen doesn't leave
    // those screens behind Play.
    val onPlayPlaylist = { playlist: Playlist, items: List<LibraryItem> ->
        playing.value = DlnaPlaylist(playlist.id, playlist.name) to items
        navController.navigate(PLAY_ROUTE) { popUpTo(PLAY_ROUTE) }
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each tab is a route, a label string and an icon. A tab is selected when the
                // current entry's route equals its own, so the playlist route, whose pattern is
                // playlist/{playlistId}, selects neither tab. launchSingleTop keeps a second tap
                // on the same tab from stacking a copy.
                listOf(
                    Triple(PLAY_ROUTE, R.string.nav_play, Icons.Default.PlayArrow),
                    Triple(LIBRARY_ROUTE, R.string.nav_library, Icons.AutoMirrored.Filled.List),
                ).forEach { (route, label, icon) ->
                    NavigationBarItem(
                        selected = currentEntry?.destination?.route == route,
                        onClick = { navController.navigate(route) { popUpTo(PLAY_ROUTE); launchSingleTop = true } },
                        icon = { Icon(icon, null) },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(navController, PLAY_ROUTE, Modifier.padding(padding)) {
            composable(PLAY_ROUTE) {
                // Before any playlist is chosen, the playlist is null and the item list is empty.
                DlnaListScreen(mediaModel, dlnaModel, playing.value?.first, playing.value?.second.orEmpty())
            }
            composable(LIBRARY_ROUTE) {
                LibraryScreen(libraryViewModel, playlistViewModel, mediaModel, navController, onPlayPlaylist)
            }
            // The route pattern declares playlistId as a path argument of the back stack entry.
            composable("$PLAYLIST_ROUTE/{playlistId}") {
                PlaylistsScreen(playlistViewModel, libraryViewModel, mediaModel, navController, onPlayPlaylist)
            }
        }
    }
}

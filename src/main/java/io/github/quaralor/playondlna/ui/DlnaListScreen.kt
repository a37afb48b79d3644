/*
 * Builds the Play destination: a scaffold with a progress bar during link preparation, the device
 * list with per-device cards, and a remote control card. The composables read the device and media
 * models' Compose states, so any change there recomposes them. Clicks call the model's methods,
 * which do their network work on the model's own IO scope. The refresh icon spins on an infinite
 * transition while discovery runs, and each card shows the remote buttons only for the selected
 * device.
 */
package io.github.quaralor.playondlna.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.quaralor.playondlna.R
import io.github.quaralor.playondlna.dlna.DlnaDevice
import io.github.quaralor.playondlna.dlna.DlnaPlaylist
import io.github.quaralor.playondlna.dlna.control.PlaybackCommand
import io.github.quaralor.playondlna.dlna.control.PlaylistPlaybackMode
import io.github.quaralor.playondlna.model.DlnaDevicesListScreenModel
import io.github.quaralor.playondlna.model.LibraryItem
import io.github.quaralor.playondlna.persistence.DeviceSettings
import io.github.quaralor.playondlna.preparation.MediaFileJobStatus
import io.github.quaralor.playondlna.preparation.MediaModel
import java.io.File

/**
 * The Play destination: discovers the renderers once when first shown, and shows a progress bar while
 * a shared link is prepared.
 */
@Composable
fun DlnaListScreen(
    mediaModel: MediaModel,
    dlnaModel: DlnaDevicesListScreenModel,
    playlist: DlnaPlaylist?,
    playlistVideoFiles: List<LibraryItem>,
) {
    // The effect restarts only when the model instance changes. Recompositions and state changes
    // don't rerun the search.
    LaunchedEffect(dlnaModel) { dlnaModel.discoverDevices() }
    // One full turn per second at constant speed, repeated for as long as the screen is shown.
    val rotation = rememberInfiniteTransition().animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)))
    // IDLE, READY and ERROR all hide the progress bar.
    val preparing = mediaModel.status.value.let { it == MediaFileJobStatus.PREPARING || it == MediaFileJobStatus.FINALIZING }
    Scaffold(
        topBar = { if (preparing) LinearProgressIndicator(Modifier.fillMaxWidth()) },
        content = dlnaListContent(
            mediaModel, playlist, dlnaModel, playlistVideoFiles,
            dlnaModel.devices, dlnaModel.selectedDevice, dlnaModel.deviceSettings, dlnaModel.favorites,
            dlnaModel.playlistPlaybackModes, dlnaModel.isLoading, rotation,
        ),
    )
}

/**
 * Reads the State's value as the selected device. A null value gives null, and a value of another
 * type throws ClassCastException.
 */
internal fun dlnaListScreenSelectedDevice(selectedDeviceDelegate: State<*>): DlnaDevice? =
    selectedDeviceDelegate.value as DlnaDevice?

@Suppress("UNCHECKED_CAST")
internal fun dlnaListScreenDeviceSettings(deviceSettingsDelegate: State<*>): Map<String, DeviceSettings> =
    deviceSettingsDelegate.value as Map<String, DeviceSettings>

@Composable
internal fun DlnaListRefreshIcon(isLoading: State<Boolean>, rotation: State<Float>) {
    // The rotation applies only while loading. Otherwise the icon rests at 0 degrees.
    Icon(
        Icons.Default.Refresh,
        stringResource(R.string.refresh),
        Modifier.rotate(if (isLoading.value) rotation.value else 0f),
    )
}

@Composable
internal fun LazyItemScope.DlnaDeviceItem(
    device: DlnaDevice,
    selectedDevice: State<DlnaDevice?>,
    deviceSettings: Map<String, DeviceSettings>,
    favorites: Set<String>,
    model: DlnaDevicesListScreenModel,
) {
    // rememberUpdatedState wraps the settings and favourites passed in, so the item content reads
    // their latest values across recompositions.
    DlnaListItemContent(
        listOf(device), model, selectedDevice, rememberUpdatedState(deviceSettings), rememberUpdatedState(favorites),
    )(this, 0)
}

/**
 * A function object, so it can go wherever a () -> Unit click handler is expected. Invoking it
 * selects its device in the model.
 */
internal class DeviceClickHandler(
    private val dlnaModel: DlnaDevicesListScreenModel,
    private val device: DlnaDevice,
) : () -> Unit {
    override fun invoke() = dlnaModel.selectDevice(device)
}

/**
 * The device's name, favourite toggle and playlist setting; for the selected device also its remote
 * control buttons.
 */
@Composable
internal fun DeviceCardContent(
    device: DlnaDevice,
    favoritesDelegate: State<*>,
    dlnaModel: DlnaDevicesListScreenModel,
    forcePlayOnDlnaManagedPlaylist: Boolean,
) {
    // Favourites are stored by location, so a device is matched by its description URL.
    val favorite = device.location in favoritesDelegate.value as Set<*>
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(device.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Each toggle goes through the model, which rewrites the stored favourites.
            IconToggleButton(favorite, { dlnaModel.toggleFavorite(device) }) {
                Icon(if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, stringResource(R.string.favorite))
            }
        }
        // The whole row toggles. The Switch gets no handler of its own, so one tap isn't handled
        // twice.
        Row(
            Modifier.toggleable(forcePlayOnDlnaManagedPlaylist) { dlnaModel.toggleForcePlayOnDlnaManagedPlaylist(device) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.force_playondlna_managed_playlist), Modifier.weight(1f))
            Switch(forcePlayOnDlnaManagedPlaylist, null)
        }
        // Compared by location, not by data class equality, so a rediscovered copy with the same
        // location still counts as selected.
        if (dlnaModel.selectedDevice.value?.location == device.location) {
            Row {
                // The buttons go to the selected device through remoteCommand. While the app
                // manages a playlist, NEXT and PREVIOUS only move its position.
                listOf(
                    R.string.previous to PlaybackCommand.PREVIOUS,
                    R.string.pause to PlaybackCommand.PAUSE,
                    R.string.stop to PlaybackCommand.STOP,
                    R.string.next to PlaybackCommand.NEXT,
                ).forEach { (label, command) ->
                    TextButton({ dlnaModel.remoteCommand(command) }) { Text(stringResource(label)) }
                }
            }
        }
    }
}

/**
 * The current video or playlist, the selected device, and the Play button, enabled with a selected
 * device.
 */
@Composable
internal fun DlnaRemoteControl(
    currentVideoFile: LibraryItem?,
    thumbnail: File?,
    playlist: DlnaPlaylist?,
    mode: PlaylistPlaybackMode?,
    device: DlnaDevice?,
    onSelectDevice: (DlnaDevice?) -> Unit,
    onPlay: (DlnaDevice) -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decoded once per thumbnail file. An unreadable or missing file gives null, and
                // no image is shown.
                val image = remember(thumbnail) { thumbnail?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() } }
                // A 96 by 54 dp box, 16:9.
                if (image != null) Image(image, null, Modifier.size(96.dp, 54.dp).padding(end = 8.dp))
                Text(
                    currentVideoFile?.metadata?.title ?: stringResource(R.string.no_media_selected),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            if (playlist != null) {
                // Without a recorded mode only the playlist name shows. Otherwise the name appears
                // along with who manages the playlist.
                Text(
                    if (mode == null) playlist.name else stringResource(
                        R.string.playlist_with_management,
                        playlist.name,
                        stringResource(if (mode == PlaylistPlaybackMode.PLAYER_MANAGED) R.string.player_managed else R.string.playondlna_managed),
                    ),
                )
            }
            if (device != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(device.name, Modifier.weight(1f))
                    // Clears the selection, which also disables the Play button.
                    IconButton({ onSelectDevice(null) }) { Icon(Icons.Default.Close, stringResource(R.string.cancel)) }
                }
            }
            // Disabled without a device, so onPlay always gets a device.
            Button({ device?.let(onPlay) }, enabled = device != null) { Text(stringResource(R.string.play)) }
        }
    }
}

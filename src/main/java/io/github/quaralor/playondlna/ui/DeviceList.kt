/*
 * Returns the padding-aware body that a Scaffold calls, so the screen's state objects are read
 * when that body composes and a change in any of them redraws it. The selected device's location
 * serves as the key for its playlist playback mode, and each device's location is also the list
 * key. The play callback chooses a playlist, a single video or a bare PLAY command, and each
 * choice goes to the screen model. The refresh button asks the same model to discover devices
 * again.
 */
package io.github.quaralor.playondlna.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import io.github.quaralor.playondlna.preparation.MediaModel

/**
 * Builds the scaffold content of the device list screen:
 *
 *  1. The DLNA remote control panel for the current media and selected device.
 *  2. The "Available players" title row, holding the refresh action.
 *  3. A LazyColumn of discovered devices, one DlnaDeviceItem each.
 */
@Composable internal fun dlnaListContent(
    mediaModel: MediaModel,
    playlist: DlnaPlaylist?,
    dlnaModel: DlnaDevicesListScreenModel,
    playlistVideoFiles: List<LibraryItem>,
    devices: State<List<DlnaDevice>>,
    selectedDevice: State<DlnaDevice?>,
    deviceSettings: State<Map<String, DeviceSettings>>,
    favorites: State<Set<String>>,
    playlistPlaybackModes: State<Map<String, PlaylistPlaybackMode>>,
    isLoading: State<Boolean>,
    rotation: State<Float>,
): @Composable (PaddingValues) -> Unit = {
    val modifier = Modifier.fillMaxSize().padding(it)
    val currentVideoFile = mediaModel.currentVideoFile.value
    val thumbnail = currentVideoFile?.thumbnail
    val device = selectedDevice.value
    val mode = device?.location?.let { playlistPlaybackModes.value[it] }

    Box(modifier, Alignment.TopStart) {

        // The device list inside this column uses a weight, so it fills whatever height is left
        // after the control panel and the title row.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // DLNA remote control panel
            DlnaRemoteControl(
                currentVideoFile,
                thumbnail,
                playlist,
                mode,
                device,
                dlnaModel::selectDevice,
            ) { selected ->
                if (playlistVideoFiles.isNotEmpty() && playlist != null)
                    // A playlist is played only if both the playlist and its files are present; a
                    // playlist with an empty file list falls through to the single-video branch.
                    dlnaModel.playPlaylistOnDevice(selected, playlist, playlistVideoFiles)
                else if (currentVideoFile != null)
                    // With no playlist, the current file is sent to the device; if there is no
                    // file either, PLAY is sent as a remote command without any media.
                    dlnaModel.playVideoOnDevice(selected, currentVideoFile)
                else
                    dlnaModel.remoteCommand(PlaybackCommand.PLAY)
            }

            // Section title with refresh action at the end.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the title take all free width, which pushes the refresh button
                // to the end of the row.
                Text(
                    text = stringResource(R.string.available_players),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Tapping the button calls the model's device discovery.
                IconButton(onClick = { dlnaModel.discoverDevices() }) {
                    // The icon receives the loading flag and the rotation state as State objects
                    // and reads them itself.
                    DlnaListRefreshIcon(isLoading, rotation)
                }
            }

            // Device list
            LazyColumn(Modifier.weight(1f)) {
                // Each row is keyed by the device's location, so a row keeps its identity when the
                // list changes; LazyColumn needs these keys to be unique. Inside this lambda,
                // device is the listed device, not the selected one.
                items(devices.value, key = { it.location }) { device ->
                    DlnaDeviceItem(
                        device = device,
                        selectedDevice = selectedDevice,
                        deviceSettings = deviceSettings.value,
                        favorites = favorites.value,
                        model = dlnaModel,
                    )
                }
            }
        }
    }
}

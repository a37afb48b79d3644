package io.github.quaralor.playondlna.model

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import io.github.quaralor.playondlna.R
import io.github.quaralor.playondlna.dlna.DlnaDevice
import io.github.quaralor.playondlna.dlna.DlnaPlaylist
import io.github.quaralor.playondlna.dlna.MediaServer
import io.github.quaralor.playondlna.dlna.control.AvTransport
import io.github.quaralor.playondlna.dlna.control.PlaybackCommand
import io.github.quaralor.playondlna.dlna.control.PlaylistPlaybackMode
import io.github.quaralor.playondlna.dlna.discoverFavoriteDevices
import io.github.quaralor.playondlna.dlna.fetchDevice
import io.github.quaralor.playondlna.dlna.searchRenderers
import io.github.quaralor.playondlna.download.HttpStatusException
import io.github.quaralor.playondlna.persistence.DeviceSettings
import io.github.quaralor.playondlna.ui.ToastEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * The renderers of the network, the selected one, favourites and device settings (kept in shared
 * preferences), and playback on the selected renderer.
 */
class DlnaDevicesListScreenModel(context: Context, private val toasts: SendChannel<ToastEvent>) {
    private val prefs = context.getSharedPreferences("devices", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val server = MediaServer()
    private val _devices = mutableStateOf<List<DlnaDevice>>(emptyList())
    private val _selectedDevice = mutableStateOf<DlnaDevice?>(null)
    private val _favorites = mutableStateOf(prefs.getStringSet(FAVORITES, null).orEmpty())
    private val _deviceSettings = mutableStateOf(
        prefs.all.filterKeys { it.startsWith(FORCE) }.entries.associate { (key, force) ->
            key.removePrefix(FORCE) to DeviceSettings(force as Boolean)
        }
    )
    private val _playlistPlaybackModes = mutableStateOf<Map<String, PlaylistPlaybackMode>>(emptyMap())
    private val _isLoading = mutableStateOf(false)
    val devices: State<List<DlnaDevice>> = _devices
    val selectedDevice: State<DlnaDevice?> = _selectedDevice
    val favorites: State<Set<String>> = _favorites
    val deviceSettings: State<Map<String, DeviceSettings>> = _deviceSettings
    val playlistPlaybackModes: State<Map<String, PlaylistPlaybackMode>> = _playlistPlaybackModes
    val isLoading: State<Boolean> = _isLoading

    // The app-managed playlist: its job and the position that NEXT / PREVIOUS move.
    private var managed: Job? = null
    private var managedItems: List<LibraryItem> = emptyList()
    private val position = AtomicInteger()

    /**
     * The renderers that answer the SSDP search and those at the favourite locations, one per location.
     */
    fun discoverDevices() {
        if (_isLoading.value) return
        _isLoading.value = true
        scope.launch {
            try {
                val found = runCatching { searchRenderers() }.getOrDefault(emptyList())
                    .mapNotNull { runCatching { fetchDevice(it) }.getOrNull() }
                val favorite = discoverFavoriteDevices(flowOf(_favorites.value.toList()), ::fetchDevice)
                _devices.value = (found + favorite).distinctBy { it.location }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun selectDevice(device: DlnaDevice?) {
        _selectedDevice.value = device
    }

    fun toggleFavorite(device: DlnaDevice) {
        val favorites = _favorites.value.let { if (device.location in it) it - device.location else it + device.location }
        _favorites.value = favorites
        prefs.edit().putStringSet(FAVORITES, favorites).apply()
    }

    fun toggleForcePlayOnDlnaManagedPlaylist(device: DlnaDevice) {
        val force = _deviceSettings.value[device.usn]?.forcePlayOnDlnaManagedPlaylist != true
        _deviceSettings.value += device.usn to DeviceSettings(force)
        prefs.edit().putBoolean(FORCE + device.usn, force).apply()
    }

    fun playVideoOnDevice(device: DlnaDevice, item: LibraryItem) = playback {
        managed?.cancel()
        play(device, item)
    }

    /**
     * Player-managed: the device gets the playlist as M3U; when it refuses it, the app manages it.
     * App-managed: one item at a time, the next once the device has played the current one.
     */
    fun playPlaylistOnDevice(device: DlnaDevice, playlist: DlnaPlaylist, items: List<LibraryItem>) = playback {
        managed?.cancel()
        var mode = if (_deviceSettings.value[device.usn]?.forcePlayOnDlnaManagedPlaylist == true)
            PlaylistPlaybackMode.PLAYONDLNA_MANAGED else PlaylistPlaybackMode.PLAYER_MANAGED
        if (mode == PlaylistPlaybackMode.PLAYER_MANAGED) {
            try {
                AvTransport(device.controlUrl).apply {
                    setUri(server.playlistUrl(device, playlist, items), playlist.name, null)
                    command(PlaybackCommand.PLAY)
                }
            } catch (e: HttpStatusException) {
                toasts.send(ToastEvent.Show(R.string.player_incompatible))
                mode = PlaylistPlaybackMode.PLAYONDLNA_MANAGED
            }
        }
        _playlistPlaybackModes.value += device.location to mode
        if (mode == PlaylistPlaybackMode.PLAYONDLNA_MANAGED) {
            managedItems = items
            position.set(0)
            managed = playback { manage(device, items) }
        }
    }

    /**
     * To the selected device; NEXT and PREVIOUS move the app's own position while it manages a playlist.
     */
    fun remoteCommand(command: PlaybackCommand) {
        val device = _selectedDevice.value ?: return
        val appManaged = managed?.isActive == true
        if (appManaged && command == PlaybackCommand.NEXT) {
            position.updateAndGet { minOf(it + 1, managedItems.size) }
        } else if (appManaged && command == PlaybackCommand.PREVIOUS) {
            position.updateAndGet { maxOf(it - 1, 0) }
        } else playback {
            if (command == PlaybackCommand.STOP) managed?.cancel()
            AvTransport(device.controlUrl).command(command)
        }
    }

    private suspend fun manage(device: DlnaDevice, items: List<LibraryItem>) {
        val transport = AvTransport(device.controlUrl)
        var current = -1
        var wasPlaying = false
        while (true) {
            val next = position.get()
            if (next >= items.size) break
            if (next != current) {
                current = next
                wasPlaying = false
                play(device, items[current])
            }
            delay(POLL_MILLIS)
            when (transport.transportState()) {
                "PLAYING" -> wasPlaying = true
                "STOPPED" -> if (wasPlaying) position.compareAndSet(current, current + 1)
            }
        }
        transport.command(PlaybackCommand.STOP)
    }

    private fun play(device: DlnaDevice, item: LibraryItem) = AvTransport(device.controlUrl).apply {
        setUri(server.videoUrl(device, item), item.metadata.title, server.subtitleUrl(device, item))
        command(PlaybackCommand.PLAY)
    }

    private fun playback(block: suspend () -> Unit) = scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toasts.send(ToastEvent.Show(R.string.playback_failed))
        }
    }

    private companion object {
        const val FAVORITES = "favorites"
        const val FORCE = "force:"
        const val POLL_MILLIS = 250L
    }
}

/*
 * Holds the Play destination's renderer list, selection and playback as Compose state. Discovery
 * combines an SSDP search with fetches of favourite locations on an IO scope. Favourite locations,
 * and the usns that force app-managed playlists, persist in shared preferences. Each playback runs
 * in its own coroutine that sends AvTransport calls with URLs from one MediaServer and turns a
 * failure into a toast. An app-managed playlist is a polling coroutine around a shared position:
 * it plays the item there, advances when the renderer stops after playing, and NEXT and PREVIOUS
 * move the position directly.
 */
package io.github.quaralor.playondlna.model

import android.content.Context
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
    /**
     * Holds FAVORITES, a set of device locations, and FORCED, a set of device usns.
     */
    private val prefs = context.getSharedPreferences("devices", Context.MODE_PRIVATE)
    /**
     * SupervisorJob, so one failed discovery or playback doesn't cancel the others. IO, because
     * every call here blocks on the network.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One server for all devices. It starts on the first URL request.
     */
    private val server = MediaServer()
    val devices = mutableStateOf<List<DlnaDevice>>(emptyList())
    val selectedDevice = mutableStateOf<DlnaDevice?>(null)
    val favorites = mutableStateOf(prefs.getStringSet(FAVORITES, null).orEmpty())
    /**
     * Only forced devices are stored, so every restored entry is DeviceSettings(true).
     */
    val deviceSettings = mutableStateOf(prefs.getStringSet(FORCED, null).orEmpty().associateWith { DeviceSettings(true) })
    /**
     * The mode last used for a playlist on each device location. Kept in memory only.
     */
    val playlistPlaybackModes = mutableStateOf<Map<String, PlaylistPlaybackMode>>(emptyMap())
    val isLoading = mutableStateOf(false)

    // The app-managed playlist: its job and the position that NEXT / PREVIOUS move.
    private var managed: Job? = null
    /**
     * The list that NEXT clamps against. It is set together with position when an app-managed
     * playlist starts.
     */
    private var managedItems: List<LibraryItem> = emptyList()
    /**
     * Atomic because the polling loop on IO and remoteCommand on the UI thread both change it.
     */
    private val position = AtomicInteger()

    /**
     * The renderers that answer the SSDP search and those at the favourite locations, one per location;
     * a favourite that answered the search is not fetched again.
     */
    fun discoverDevices() {
        // A search already running makes this a no-op. finally clears the flag even when discovery
        // throws.
        if (isLoading.value) return
        isLoading.value = true
        scope.launch {
            try {
                // A failed search counts as no answers. A location whose description can't be read
                // is dropped.
                val found = runCatching { searchRenderers() }.getOrDefault(emptyList())
                    .mapNotNull { runCatching { fetchDevice(it) }.getOrNull() }
                // Only favourites the search didn't already find are passed on.
                val favorite = discoverFavoriteDevices(flowOf((favorites.value - found.map { it.location }).toList()), ::fetchDevice)
                // Search results come first, so they win when both sides have a location.
                devices.value = (found + favorite).distinctBy { it.location }
            } finally {
                isLoading.value = false
            }
        }
    }

    fun selectDevice(device: DlnaDevice?) {
        selectedDevice.value = device
    }

    fun toggleFavorite(device: DlnaDevice) {
        // A present location is removed and an absent one added, then the whole set is written
        // back.
        favorites.value = favorites.value.let { if (device.location in it) it - device.location else it + device.location }
        prefs.edit().putStringSet(FAVORITES, favorites.value).apply()
    }

    fun toggleForcePlayOnDlnaManagedPlaylist(device: DlnaDevice) {
        // A device without an entry counts as not forced, so the first toggle forces it.
        val force = deviceSettings.value[device.usn]?.forcePlayOnDlnaManagedPlaylist != true
        deviceSettings.value += device.usn to DeviceSettings(force)
        // Only forced usns are written, which matches how the constructor reads them back.
        val forced = deviceSettings.value.filterValues { it.forcePlayOnDlnaManagedPlaylist }.keys
        prefs.edit().putStringSet(FORCED, forced).apply()
    }

    fun playVideoOnDevice(device: DlnaDevice, item: LibraryItem) = playback {
        // A single video replaces any app-managed playlist that is running.
        managed?.cancel()
        play(device, item)
    }

    /**
     * Player-managed: the device gets the playlist as M3U; when it refuses it, the app manages it.
     * App-managed: one item at a time, the next once the device has played the current one.
     */
    fun playPlaylistOnDevice(device: DlnaDevice, playlist: DlnaPlaylist, items: List<LibraryItem>) = playback {
        managed?.cancel()
        // The forced setting skips the M3U attempt entirely.
        var mode = if (deviceSettings.value[device.usn]?.forcePlayOnDlnaManagedPlaylist == true)
            PlaylistPlaybackMode.PLAYONDLNA_MANAGED else PlaylistPlaybackMode.PLAYER_MANAGED
        if (mode == PlaylistPlaybackMode.PLAYER_MANAGED) {
            try {
                AvTransport(device.controlUrl).apply {
                    setUri(server.playlistUrl(device, playlist, items), playlist.name, null)
                    command(PlaybackCommand.PLAY)
                }
            } catch (e: HttpStatusException) {
                // Only an HTTP error status falls back to app management. Other exceptions reach
                // playback's handler and show the generic failure toast.
                toasts.send(ToastEvent.Show(R.string.player_incompatible))
                mode = PlaylistPlaybackMode.PLAYONDLNA_MANAGED
            }
        }
        // Recorded per location for the UI, after any fallback has been applied.
        playlistPlaybackModes.value += device.location to mode
        if (mode == PlaylistPlaybackMode.PLAYONDLNA_MANAGED) {
            // Items and position are reset before the loop starts, so it always begins with the
            // first item.
            managedItems = items
            position.set(0)
            // Runs as its own coroutine, so this playback call returns while the playlist goes on.
            // STOP and later plays cancel this Job.
            managed = playback { manage(device, items) }
        }
    }

    /**
     * To the selected device; NEXT and PREVIOUS move the app's own position while it manages a playlist.
     */
    fun remoteCommand(command: PlaybackCommand) {
        val device = selectedDevice.value ?: return
        // Only a running manage loop counts. Once it has ended, NEXT and PREVIOUS go to the
        // device.
        val appManaged = managed?.isActive == true
        if (appManaged && command == PlaybackCommand.NEXT) {
            // Clamped to the item count. NEXT on the last of 3 items moves the position to 3,
            // which ends the loop and stops the device.
            position.updateAndGet { minOf(it + 1, managedItems.size) }
        } else if (appManaged && command == PlaybackCommand.PREVIOUS) {
            position.updateAndGet { maxOf(it - 1, 0) }
        } else playback {
            // STOP also cancels the managed loop, so it can't start another item.
            if (command == PlaybackCommand.STOP) managed?.cancel()
            AvTransport(device.controlUrl).command(command)
        }
    }

    private suspend fun manage(device: DlnaDevice, items: List<LibraryItem>) {
        val transport = AvTransport(device.controlUrl)
        // -1 matches no position, so the first pass always plays an item.
        var current = -1
        var wasPlaying = false
        while (true) {
            val next = position.get()
            // Going past the last item, whether by playing through or by NEXT, leaves the loop and
            // sends STOP.
            if (next >= items.size) break
            // A changed position, whether from NEXT, PREVIOUS or the advance below, starts that
            // item and forgets whether the old one played.
            if (next != current) {
                current = next
                wasPlaying = false
                play(device, items[current])
            }
            // Cancellation takes effect at this delay. Every 250 ms the transport state is read
            // once.
            delay(POLL_MILLIS)
            // STOPPED advances only after PLAYING was seen for this item, so the stop right after
            // SetAVTransportURI doesn't skip it. compareAndSet leaves alone a position that NEXT
            // or PREVIOUS changed in the meantime.
            when (transport.transportState()) {
                "PLAYING" -> wasPlaying = true
                "STOPPED" -> if (wasPlaying) position.compareAndSet(current, current + 1)
            }
        }
        transport.command(PlaybackCommand.STOP)
    }

    /**
     * Sets the video URL, the title and, if the item has one, the subtitle URL, then plays.
     */
    private fun play(device: DlnaDevice, item: LibraryItem) = AvTransport(device.controlUrl).apply {
        setUri(server.videoUrl(device, item), item.metadata.title, server.subtitleUrl(device, item))
        command(PlaybackCommand.PLAY)
    }

    /**
     * CancellationException is rethrown so that cancelling still ends the coroutine. Any other
     * exception becomes the playback-failed toast.
     */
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
        const val FORCED = "forced"
        /**
         * Poll period of the transport state, in milliseconds.
         */
        const val POLL_MILLIS = 250L
    }
}

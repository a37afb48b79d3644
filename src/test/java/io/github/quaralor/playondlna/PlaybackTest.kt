package io.github.quaralor.playondlna

import androidx.compose.ui.test.*
import io.github.quaralor.playondlna.model.PlaylistViewModel
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import renderer.StandInRenderer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private var tv = StandInRenderer("TV")

    @After
    fun stop() = tv.stop()

    /**
     * Reduces played entries to the part after their last slash, so they compare against ids such
     * as v2.
     */
    private fun played() = tv.played.map { it.substringAfterLast('/') }

    /** Selects the renderer, then plays the playlist v1 (30 KB), v2, v3 (3 KB each) from its card. */
    private fun playPlaylist(renderer: StandInRenderer, appManaged: Boolean = false, beforePlay: () -> Unit = {}, block: suspend ComposeHost.() -> Unit) {
        tv = renderer.startRenderer().apply { readPauseMillis = 300 }
        System.setProperty("playondlna.ssdp", tv.ssdpAddress)
        writeItem("v1", "One", 30)
        writeItem("v2", "Two", 3)
        writeItem("v3", "Three", 3)
        // A separate PlaylistViewModel saves the playlist before the activity starts; Mix is the
        // first playlist, so index 0 gives its id.
        PlaylistViewModel(app).run { createPlaylist("Mix"); listOf("v1", "v2", "v3").forEach { addVideo(playlists.value[0].id, it) } }
        launch {
            until { shown("TV") }
            onNodeWithText("TV").performClick()
            if (appManaged) onNodeWithText(text(R.string.force_playondlna_managed_playlist)).performClick()
            onNodeWithText(text(R.string.nav_library)).performClick()
            onNodeWithText(text(R.string.library_playlists)).performClick()
            onNodeWithContentDescription("Play Playlist").performClick()
            // Runs after the playlist is chosen but before Play, so a test can remove the renderer
            // at that point.
            beforePlay()
            clickPlay()
            block()
        }
    }

    @Test
    fun playsCurrentVideo() {
        tv = StandInRenderer("TV").startRenderer()
        System.setProperty("playondlna.ssdp", tv.ssdpAddress)
        launch(shareIntent(TestServer().servePage(ByteArray(2048)))) {
            until { shown("Clip") && shown("TV") }
            onNodeWithText("TV").performClick()
            clickPlay()
            until { tv.played.size == 1 }
        }
    }

    @Test
    fun playerManagedPlaylistPlaysInOrderAndNextSkipsOne() = playPlaylist(StandInRenderer("TV")) {
        until { tv.state == "PLAYING" && shown(text(R.string.player_managed), substring = true) }
        onNodeWithText(text(R.string.next)).performClick()
        until(20_000) { tv.played.size == 2 }
        assertEquals(listOf("v2", "v3"), played())
        // Only one SetAVTransportURI for the whole run: in player-managed mode the playlist
        // reaches the renderer in a single call.
        assertEquals(1, tv.actions.count { it == "SetAVTransportURI" })
    }

    @Test
    fun appManagedPlaylistPlaysInOrderAndNextSkipsOne() = playPlaylist(StandInRenderer("TV"), appManaged = true) {
        until { tv.state == "PLAYING" && shown(text(R.string.playondlna_managed), substring = true) }
        onNodeWithText(text(R.string.next)).performClick()
        // App-managed playback is waited on until the renderer's last action is Stop.
        until(20_000) { tv.played.size == 2 && tv.actions.last() == "Stop" }
        assertEquals(listOf("v2", "v3"), played())
    }

    @Test
    fun refusedPlaylistFallsBackToAppManaged() = playPlaylist(StandInRenderer("TV", acceptsPlaylists = false)) {
        toasted(R.string.player_incompatible)
        until(30_000) { tv.played.size == 3 }
        assertEquals(listOf("v1", "v2", "v3"), played())
    }

    @Test
    fun pauseAndStopReachRenderer() = playPlaylist(StandInRenderer("TV")) {
        until { tv.state == "PLAYING" }
        onNodeWithText(text(R.string.pause)).performClick()
        until { tv.state == "PAUSED_PLAYBACK" }
        onNodeWithText(text(R.string.stop)).performClick()
        until { tv.state == "STOPPED" }
    }

    @Test
    fun goneRendererGivesPlaybackFailedToast() = playPlaylist(StandInRenderer("TV"), beforePlay = { tv.stop() }) {
        toasted(R.string.playback_failed)
    }
}

package io.github.quaralor.playondlna

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.*
import io.github.quaralor.playondlna.dlna.DlnaDevice
import io.github.quaralor.playondlna.model.DlnaDevicesListScreenModel
import kotlinx.coroutines.channels.Channel
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import renderer.StandInRenderer
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val searched = StandInRenderer("Searched TV").startRenderer()

    init {
        System.setProperty("playondlna.ssdp", searched.ssdpAddress)
    }

    @After
    fun stop() = searched.stop()

    @Test
    fun discoversBySsdpAndFavoriteLocationsSkippingNonRenderers() {
        val favorite = StandInRenderer("Favorite TV").startRenderer()
        // A server describing a MediaServer device, which discovery must fetch but not list.
        val nas = TestServer().apply {
            bodies["/nas.xml"] = "<root><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>NAS</friendlyName></device></root>".toByteArray()
        }
        DlnaDevicesListScreenModel(app, Channel()).run {
            listOf(favorite.location, nas.url("/nas.xml")).forEach { toggleFavorite(DlnaDevice(it, "", "", "")) }
        }
        launch {
            // Waiting for the NAS description to be requested keeps the check below from passing
            // merely because the NAS was never looked at.
            until { shown("Searched TV") && shown("Favorite TV") && nas.requests.isNotEmpty() }
            assertFalse(shown("NAS"))
        }
        favorite.stop()
    }

    /** Whether the device card has about the highlight colour (a press may still shade it). */
    private fun ComposeHost.cardIsHighlighted(): Boolean {
        val name = onAllNodesWithText("Searched TV").fetchSemanticsNodes().last().boundsInRoot
        // Samples one pixel four pixels in from the name's left edge, at its vertical centre.
        val card = onRoot().captureToImage().toPixelMap()[name.left.toInt() + 4, name.center.y.toInt()]
        val highlight = Color(app.getColor(R.color.icon_color))
        // Channels run from 0 to 1; a difference of 0.05 per channel sums to 0.15 and counts as
        // highlighted.
        return abs(card.red - highlight.red) + abs(card.green - highlight.green) + abs(card.blue - highlight.blue) < 0.2f
    }

    @Test
    fun selectingCardHighlightsItAndShowsItsControls() = launch {
        until { shown("Searched TV") }
        // Before any selection, neither the pause control nor the highlight is present.
        assertFalse(shown(text(R.string.pause)) || cardIsHighlighted())
        onNodeWithText("Searched TV").performClick()
        onNodeWithText(text(R.string.pause)).assertExists()
        assertTrue(cardIsHighlighted())
    }

    @Test
    fun favoriteAndSettingSurviveNewModel() {
        launch {
            until { shown("Searched TV") }
            onNodeWithContentDescription(text(R.string.favorite)).performClick()
            onNodeWithText(text(R.string.force_playondlna_managed_playlist)).performClick()
        }
        val model = DlnaDevicesListScreenModel(app, Channel())
        assertEquals(setOf(searched.location), model.favorites.value)
        assertTrue(model.deviceSettings.value.values.single().forcePlayOnDlnaManagedPlaylist)
    }
}

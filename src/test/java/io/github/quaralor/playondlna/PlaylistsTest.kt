/*
 * Checks playlist creation, renaming, deletion, details and adding from the library through the
 * UI, and what ends up saved. Playlists are seeded through a PlaylistViewModel before launch, and
 * library items through writeItem. Saved state is read back by a new model that loads from
 * storage, which proves the UI's changes were persisted rather than only shown.
 */
package io.github.quaralor.playondlna

import androidx.compose.ui.test.*
import io.github.quaralor.playondlna.model.PlaylistViewModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    private val playlists = PlaylistViewModel(app)

    /**
     * single() requires exactly one saved playlist.
     */
    private fun savedVideoIds() = PlaylistViewModel(app).apply { loadPlaylists() }.playlists.value.single().videoIds

    private fun ComposeHost.openPlaylists() {
        onNodeWithText(text(R.string.nav_library)).performClick()
        onNodeWithText(text(R.string.library_playlists)).performClick()
    }

    @Test
    fun createsPlaylistThatSurvivesNewActivity() {
        launch {
            openPlaylists()
            onNodeWithText(text(R.string.create_playlist)).performClick()
            onNode(hasSetTextAction()).performTextInput("Road trip")
            onNodeWithText(text(R.string.save)).performClick()
            onNodeWithText("Road trip").assertExists()
        }
        // A second activity has only storage to go on, so the playlist must have been saved.
        launch {
            openPlaylists()
            onNodeWithText("Road trip").assertExists()
        }
    }

    @Test
    fun renamesPlaylist() {
        playlists.createPlaylist("Old")
        launch {
            openPlaylists()
            onNodeWithContentDescription("Rename").performClick()
            // Replaces the existing name rather than appending to it.
            onNode(hasSetTextAction()).performTextReplacement("New")
            onNodeWithText(text(R.string.save)).performClick()
            onNodeWithText("New").assertExists()
            assertFalse(shown("Old"))
        }
    }

    @Test
    fun deletesPlaylistOnlyOnConfirmation() {
        playlists.createPlaylist("Gone")
        launch {
            openPlaylists()
            onNodeWithContentDescription("Delete").performClick()
            onNodeWithText(text(R.string.cancel)).performClick()
            onNodeWithText("Gone").assertExists()
            onNodeWithContentDescription("Delete").performClick()
            onNodeWithText(text(R.string.delete)).performClick()
            onNodeWithText(text(R.string.no_playlists)).assertExists()
        }
    }

    @Test
    fun opensDetailsAndRemovesVideo() {
        writeItem("v1", "First clip")
        writeItem("v2", "Second clip")
        playlists.createPlaylist("Mix")
        playlists.playlists.value.single().id.let { playlists.addVideo(it, "v1"); playlists.addVideo(it, "v2") }
        launch {
            openPlaylists()
            onNodeWithText("Mix").performClick()
            onNodeWithText("First clip").assertExists()
            onNodeWithText("Second clip").assertExists()
            // Index 0 is the remove button of the first row, First clip.
            onAllNodesWithText(text(R.string.remove_from_playlist))[0].performClick()
            onNodeWithText("Second clip").assertExists()
            assertFalse(shown("First clip"))
        }
        assertEquals(listOf("v2"), savedVideoIds())
    }

    @Test
    fun showsVideoThatIsTwiceInPlaylist() {
        writeItem("v1", "First clip")
        // Written straight to storage, since adding through the UI keeps a video only once; here
        // the same id appears twice.
        File(app.filesDir, "playlists.json").writeText("""[{"id":"p","name":"Mix","videoIds":["v1","v1"]}]""")
        launch {
            openPlaylists()
            onNodeWithText("Mix").performClick()
            // Both entries of the repeated id must show as their own rows.
            onAllNodesWithText("First clip").assertCountEquals(2)
        }
    }

    @Test
    fun addsLibraryVideoToPlaylistOnce() {
        writeItem("v1", "First clip")
        playlists.createPlaylist("Mix")
        launch {
            onNodeWithText(text(R.string.nav_library)).performClick()
            // Adding the same video to Mix twice must leave it there only once.
            repeat(2) {
                onNodeWithContentDescription(text(R.string.add_to_playlist)).performClick()
                onNodeWithText("Mix").performClick()
            }
            assertFalse(shown(text(R.string.no_playlists_to_add)))
        }
        assertEquals(listOf("v1"), savedVideoIds())
    }
}

/*
 * Launches MainActivity with no intent and checks three things: the Play destination starts
 * selected, the Library destination is shown, and the player list heading is visible.
 */
package io.github.quaralor.playondlna

import androidx.compose.ui.test.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithBottomBarOfBothDestinations() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeHost.host(activity) {
            // Play must be both present and selected.
            onNode(hasText(activity.getString(R.string.nav_play)) and isSelected()).assertIsDisplayed()
            onNodeWithText(activity.getString(R.string.nav_library)).assertIsDisplayed()
            onNodeWithText(activity.getString(R.string.available_players)).assertIsDisplayed()
        }
    }
}

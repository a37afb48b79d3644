package io.github.quaralor.playondlna

import android.content.Intent
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import renderer.StandInRenderer
import java.io.File
import javax.imageio.ImageIO

/** The app's start for a person (README.md): writes the screen to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val renderer = StandInRenderer("Living room TV").startRenderer()
        System.setProperty("playondlna.ssdp", renderer.ssdpAddress)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Given a link system property, the activity starts as if that link was shared to it;
        // without one it starts plainly.
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ComposeHost.host(activity) {
            until { onAllNodesWithText(renderer.name).fetchSemanticsNodes().isNotEmpty() }
            Thread.sleep(2000)
            waitForIdle()
            ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("target/screen.png"))
        }
        // The renderer is stopped only after the capture has been written.
        renderer.stop()
    }
}

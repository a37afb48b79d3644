/*
 * Runs tests against an activity's Compose content in a fixed 480 by 900 scene at density 1. It
 * keeps Robolectric's main looper drained while the test framework waits.
 */
package io.github.quaralor.playondlna

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.Density
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Hosts an activity's Compose content in a Compose scene on Robolectric's main thread (see
 * DesktopSynchronization.kt); idling waits for the main looper too.
 */
@OptIn(ExperimentalTestApi::class)
class ComposeHost(width: Int = 480, height: Int = 900) : SkikoComposeUiTest(width, height, EmptyCoroutineContext, Density(1f)) {
    /**
     * With tasks pending, this runs them and reports busy, so the framework asks again until the
     * looper has nothing left.
     */
    override fun areAllResourcesIdle(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) return true
        looper.idle()
        return false
    }

    /**
     * Each poll first drains the main looper, so work posted there is done before the condition is
     * read; waitUntil throws once the timeout passes.
     */
    fun until(timeoutMillis: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMillis = timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    companion object {
        fun host(activity: ComponentActivity, block: suspend ComposeHost.() -> Unit) = ComposeHost().runTest {
            // The activity must already have set its content; `!!` throws otherwise.
            setContent(activity.content!!)
            (this as ComposeHost).block()
        }
    }
}

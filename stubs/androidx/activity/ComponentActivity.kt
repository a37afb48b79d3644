// Stand-in for androidx.activity's ComponentActivity, which the desktop artifacts lack: an Activity
// that keeps the Compose content given to setContent, for a Compose scene to host.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * This stub has no lifecycle, saved state or back handling, unlike the androidx ComponentActivity,
 * which owns all three.
 */
open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}

// Takes the place of the desktop test API's own class (test classes come first on the class path): the
// test clock runs Compose on the test's thread, Robolectric's main thread, which is Dispatchers.Main,
// not on the AWT thread, where lifecycle's main-thread checks block.
@file:JvmName("DesktopSynchronization_desktopKt")

package androidx.compose.ui.test

/**
 * Runs the action at once on the calling thread instead of handing it to another thread.
 */
fun <T> runOnUiThread(action: () -> T): T = action()

/**
 * Reports true for every caller, matching runOnUiThread's inline run.
 */
fun isOnUiThread(): Boolean = true

fun sleep(timeMillis: Long) = Thread.sleep(timeMillis)

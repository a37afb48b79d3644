// Takes the place of the desktop test API's own DesktopSynchronization_desktopKt (test classes come
// first on the class path), so that the test clock advances, and Compose composes, on the thread of
// the test: Robolectric's main thread, which is also Dispatchers.Main. The desktop original hands all
// of that to the AWT thread, where lifecycle's main-thread checks block on Dispatchers.Main.
@file:JvmName("DesktopSynchronization_desktopKt")

package androidx.compose.ui.test

fun <T> runOnUiThread(action: () -> T): T = action()

fun isOnUiThread(): Boolean = true

fun sleep(timeMillis: Long) = Thread.sleep(timeMillis)

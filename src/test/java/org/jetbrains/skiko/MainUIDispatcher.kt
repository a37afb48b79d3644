// Takes the place of skiko's own class, as DesktopSynchronization.kt does: Compose's snapshot
// notifications go to Dispatchers.Main, not the AWT thread.
@file:JvmName("MainUIDispatcher_awtKt")

package org.jetbrains.skiko

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A getter with no backing field, so each read asks Dispatchers.Main anew and sees a dispatcher
 * set later with Dispatchers.setMain.
 */
val MainUIDispatcher: CoroutineDispatcher get() = Dispatchers.Main

// Stand-in for Bundle.getString, which a back stack entry's arguments have on Android: the desktop
// navigation's SavedState lacks it. In the package of its caller (ui/PlaylistScreen.kt), which
// imports nothing for it.
package io.github.quaralor.playondlna.ui

import androidx.savedstate.SavedState
import androidx.savedstate.read

internal fun SavedState.getString(key: String): String? = read { getStringOrNull(key) }

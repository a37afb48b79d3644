/*
 * Models toast requests as a sealed hierarchy; Show carries the message's resource ID.
 */
package io.github.quaralor.playondlna.ui

sealed class ToastEvent {
    data class Show(val messageResId: Int) : ToastEvent()
}

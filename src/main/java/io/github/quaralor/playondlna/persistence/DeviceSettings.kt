package io.github.quaralor.playondlna.persistence

/**
 * Settings of one device, kept per device usn.
 */
data class DeviceSettings(
    val forcePlayOnDlnaManagedPlaylist: Boolean = false,
)

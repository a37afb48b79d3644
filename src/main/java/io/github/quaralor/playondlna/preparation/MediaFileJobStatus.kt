/*
 * Enumerates five states of a media file job, including ready and error.
 */
package io.github.quaralor.playondlna.preparation

internal enum class MediaFileJobStatus {

    IDLE,

    PREPARING,

    FINALIZING,

    READY,

    ERROR
}

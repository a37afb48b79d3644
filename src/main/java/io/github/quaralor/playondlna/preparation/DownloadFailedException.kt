package io.github.quaralor.playondlna.preparation

/**
 * Wrapper-Exception für fehlgeschlagene Downloads.
 */
internal class DownloadFailedException(
    cause: Throwable
) : Exception(cause)

// Stand-in for NewPipe Extractor (not served by the registries here), with only the members that the
// app calls. NewPipe holds the Downloader that every extractor fetches through.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    private var downloader: Downloader? = null

    @JvmStatic
    fun init(downloader: Downloader) {
        this.downloader = downloader
    }

    @JvmStatic
    fun getDownloader(): Downloader = downloader ?: error("NewPipe.init was not called")
}

enum class MediaFormat(val mimeType: String, val suffix: String) {
    MPEG_4("video/mp4", "mp4"),
    WEBM("video/webm", "webm"),
    SRT("text/srt", "srt"),
    VTT("text/vtt", "vtt"),
}

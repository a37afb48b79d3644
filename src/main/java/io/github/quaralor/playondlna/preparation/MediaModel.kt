/*
 * Turns a shared link into a library item on an IO scope. It extracts the streams, downloads them
 * into a folder named by the video id, writes metadata.json, reloads the library, and makes the
 * new item current. status moves through PREPARING, FINALIZING and READY. It goes to ERROR with a
 * toast when extraction or download fails, and the UI reads it as Compose state.
 */
package io.github.quaralor.playondlna.preparation

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import io.github.quaralor.playondlna.R
import io.github.quaralor.playondlna.download.downloadFile
import io.github.quaralor.playondlna.model.LibraryItem
import io.github.quaralor.playondlna.model.LibraryViewModel
import io.github.quaralor.playondlna.ui.ToastEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.schabi.newpipe.extractor.stream.StreamExtractor
import org.schabi.newpipe.extractor.stream.SubtitlesStream
import org.schabi.newpipe.extractor.stream.VideoStream
import java.io.File

/**
 * Prepares a shared link: extracts its streams, downloads the most compatible video with its subtitle
 * and thumbnail into the library, and makes it the current video.
 */
class MediaModel(private val library: LibraryViewModel, private val toasts: SendChannel<ToastEvent>) {
    /**
     * SupervisorJob, so one failed preparation doesn't cancel another.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val currentVideoFile = mutableStateOf<LibraryItem?>(null)
    internal val status = mutableStateOf(MediaFileJobStatus.IDLE)

    fun prepare(link: String) = scope.launch {
        status.value = MediaFileJobStatus.PREPARING
        val extractor = StreamExtractor(link)
        val (id, stream, subtitle) = try {
            extractor.fetchPage()
            val streams = extractor.videoStreams
            // Takes the first stream marked as best compatible, or else the first stream. An empty
            // stream list throws here and counts as an extraction error.
            Triple(extractor.safeId(), streams.firstOrNull { it.hasBestCompatibility } ?: streams.first(), extractor.subtitle())
        } catch (e: Exception) {
            Log.w("MediaModel", "Cannot extract $link", e)
            return@launch fail(R.string.error_processing_link)
        }
        // mkdirs leaves an existing folder alone, so a link prepared again writes into the same
        // folder and downloadFile overwrites the files.
        val dir = File(library.libraryDir, id).apply { mkdirs() }
        try {
            download(dir, stream, subtitle, extractor.thumbnailUrl)
        } catch (e: DownloadFailedException) {
            Log.w("MediaModel", "Download failed: $link", e)
            // The folder is left without metadata.json, so loadLibrary skips it.
            return@launch fail(R.string.download_failed)
        }
        status.value = MediaFileJobStatus.FINALIZING
        // Written last, because the library only lists folders that have both metadata and a
        // video.
        File(dir, LibraryViewModel.METADATA).writeText(JSONObject().put("id", id).put("title", extractor.name).toString())
        library.loadLibrary()
        // Picks the item just written from the reloaded list by its id.
        currentVideoFile.value = library.items.value.first { it.metadata.id == id }
        status.value = MediaFileJobStatus.READY
    }

    /**
     * Downloads the video, then the subtitle, then the thumbnail. Any failure is wrapped, so
     * prepare can tell download errors from extraction errors. The suffix falls back to mp4 when
     * the stream has no format.
     */
    private fun download(dir: File, stream: VideoStream, subtitle: SubtitlesStream?, thumbnailUrl: String?) = try {
        downloadFile(stream.content, File(dir, LibraryViewModel.VIDEO + (stream.format?.suffix ?: "mp4")))
        subtitle?.let { downloadFile(it.content, File(dir, LibraryViewModel.SUBTITLE)) }
        thumbnailUrl?.let { downloadFile(it, File(dir, LibraryViewModel.THUMBNAIL)) }
    } catch (e: Exception) {
        throw DownloadFailedException(e)
    }

    private suspend fun fail(messageResId: Int) {
        // ERROR is set before the toast is sent, so the progress bar is gone when the message
        // appears.
        status.value = MediaFileJobStatus.ERROR
        toasts.send(ToastEvent.Show(messageResId))
    }
}

/*
 * Rebuilds the list of prepared videos from the folders under filesDir/library, one folder per
 * video. Each item comes from its folder's metadata.json and the files named by the constants
 * below. MediaModel writes these folders and calls loadLibrary once one is complete.
 */
package io.github.quaralor.playondlna.model

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject
import java.io.File

data class VideoMetadata(
    val id: String,
    val title: String,
)

/**
 * One prepared video: a folder of the library with the video, its subtitle and thumbnail, and
 * metadata.json.
 */
data class LibraryItem(
    val metadata: VideoMetadata,
    val video: File,
    val subtitle: File?,
    val thumbnail: File?,
)

class LibraryViewModel(context: Context) {
    /**
     * Also where MediaModel creates one folder per video id.
     */
    val libraryDir = File(context.filesDir, "library")
    val items = mutableStateOf<List<LibraryItem>>(emptyList())

    /**
     * Reads each folder of the library; a folder without metadata or video is skipped.
     */
    fun loadLibrary() {
        // Sorted by folder name for a stable order. A missing library folder gives an empty list.
        items.value = libraryDir.listFiles().orEmpty().sortedBy { it.name }.mapNotNull { dir ->
            val metadata = File(dir, METADATA).takeIf { it.isFile } ?: return@mapNotNull null
            // The first file whose name starts with video. is the video, whatever its suffix, such
            // as video.mp4 or video.webm.
            val video = dir.listFiles().orEmpty().firstOrNull { it.name.startsWith(VIDEO) } ?: return@mapNotNull null
            // JSON that can't be parsed, or that lacks id or title, throws out of loadLibrary.
            val json = JSONObject(metadata.readText())
            LibraryItem(
                VideoMetadata(json.getString("id"), json.getString("title")),
                video,
                File(dir, SUBTITLE).takeIf { it.isFile },
                File(dir, THUMBNAIL).takeIf { it.isFile },
            )
        }
    }

    companion object {
        const val METADATA = "metadata.json"
        /**
         * A name prefix, not a full file name.
         */
        const val VIDEO = "video."
        const val SUBTITLE = "subtitle.srt"
        const val THUMBNAIL = "thumbnail.jpg"
    }
}

/*
 * Keeps the user's playlists as Compose state mirrored in one JSON array file. Every change builds
 * a new list, sets it as state, and rewrites the whole file synchronously. loadPlaylists reads the
 * file back and leaves the state as it is when there is no file yet.
 */
package io.github.quaralor.playondlna.model

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * videoIds are library metadata ids, in play order.
 */
data class Playlist(
    val id: String,
    val name: String,
    val videoIds: List<String>,
)

/**
 * The user's playlists, kept in playlists.json in the app's files dir.
 */
class PlaylistViewModel(context: Context) {
    private val file = File(context.filesDir, "playlists.json")
    val playlists = mutableStateOf<List<Playlist>>(emptyList())

    fun loadPlaylists() {
        // Before the first save there is no file, so the list stays empty.
        if (!file.isFile) return
        val array = JSONArray(file.readText())
        playlists.value = (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            val ids = json.getJSONArray("videoIds")
            Playlist(json.getString("id"), json.getString("name"), (0 until ids.length()).map { ids.getString(it) })
        }
    }

    /**
     * The id is a random UUID, so two playlists with the same name stay apart.
     */
    fun createPlaylist(name: String) = save(playlists.value + Playlist(UUID.randomUUID().toString(), name, emptyList()))

    fun renamePlaylist(id: String, name: String) = update(id) { it.copy(name = name) }

    fun deletePlaylist(id: String) = save(playlists.value.filter { it.id != id })

    /**
     * An unknown playlist or video id leaves the list as it was, though the file is still
     * rewritten.
     */
    fun removeVideo(playlistId: String, videoId: String) = update(playlistId) { it.copy(videoIds = it.videoIds - videoId) }

    /**
     * An id already in the playlist is not added again.
     */
    fun addVideo(playlistId: String, videoId: String) =
        update(playlistId) { if (videoId in it.videoIds) it else it.copy(videoIds = it.videoIds + videoId) }

    /**
     * Only the playlist with the matching id is changed. An unknown id changes nothing but still
     * saves.
     */
    private fun update(id: String, change: (Playlist) -> Playlist) =
        save(playlists.value.map { if (it.id == id) change(it) else it })

    /**
     * State is set first, then the file is written on the caller's thread.
     */
    private fun save(changed: List<Playlist>) {
        playlists.value = changed
        file.writeText(JSONArray(changed.map {
            JSONObject().put("id", it.id).put("name", it.name).put("videoIds", JSONArray(it.videoIds))
        }).toString())
    }
}

/*
 * Shares a link to a local test page and checks that the video and subtitle are downloaded into
 * the library. It covers chunked range downloads, servers without range support and failure
 * toasts. It also checks how the download client handles status codes and empty POST bodies.
 */
package io.github.quaralor.playondlna

import io.github.quaralor.playondlna.download.HttpStatusException
import io.github.quaralor.playondlna.download.OkHttpDownloadClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.downloader.Request
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class PrepareTest {
    /**
     * Seeded, so every run uses the same 1,600,000 bytes.
     */
    private val video = Random(1).nextBytes(1_600_000)

    private fun assertPrepared(server: TestServer) = launch(shareIntent(server.servePage(video))) {
        until { shown("Clip") }
        // single() requires exactly one prepared item directory.
        val dir = File(app.filesDir, "library").listFiles()!!.single()
        assertArrayEquals(video, File(dir, "video.mp4").readBytes())
        assertEquals("1\n00:00:00,000 --> 00:00:01,000\nHi\n", File(dir, "subtitle.srt").readText())
    }

    @Test
    fun sharedLinkBecomesCurrentVideoInChunks() {
        val server = TestServer()
        assertPrepared(server)
        // The 1,600,000 bytes come in 1,048,576-byte chunks: the first request covers 0-1048575,
        // and the second covers the remaining 551,424 bytes up to 1599999.
        assertEquals(listOf("bytes=0-1048575", "bytes=1048576-1599999"), server.requests.filter { it.first == "/video.mp4" }.map { it.second["range"] })
    }

    @Test
    fun serverWithoutRangesGivesWholeFile() = assertPrepared(TestServer(ranges = false))

    @Test
    fun missingVideoShowsDownloadFailed() = launch(shareIntent(TestServer().apply { servePage(video); bodies.remove("/video.mp4") }.url("/watch"))) {
        toasted(R.string.download_failed)
    }

    @Test
    fun pageThatIsNoStreamShowsProcessingError() = launch(shareIntent(TestServer().apply { bodies["/watch"] = "<html/>".toByteArray() }.url("/watch"))) {
        toasted(R.string.error_processing_link)
    }

    @Test
    fun downloadClientRules() {
        val client = OkHttpDownloadClient()
        val conference = client.execute(Request("GET", "https://api.media.ccc.de/public/conferences/38c3", emptyMap(), null))
        assertEquals("{\"logo_url\":\"\"}", conference.responseBody())
        val server = TestServer().apply { bodies["/post"] = ByteArray(0) }
        // An unknown path gets 404, which must surface as an HttpStatusException carrying that
        // code.
        assertEquals(404, assertThrows(HttpStatusException::class.java) { client.execute(Request("GET", server.url("/none"), emptyMap(), null)) }.statusCode)
        client.execute(Request("POST", server.url("/post"), emptyMap(), null))
        assertEquals("0", server.requests.last().second["content-length"])
    }
}

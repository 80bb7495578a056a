/*
 * Runs HLS downloads through DownloadEngine.startHttp against a MockWebServer. Its dispatcher
 * serves the files map by path, with the query dropped, and records every request in seen. Each
 * test fills files with playlists and segments; download starts the task with a token query and a
 * Referer header, waits up to 20 s for a completed task with the expected output name, and returns
 * the joined file's bytes. The engine is reset before and after each test, so one test's tasks
 * never show up as another's.
 */
package com.wang.wangssxz.download

import com.wang.wangssxz.TestSupport
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** HLS downloads through DownloadEngine.startHttp: playlists joined, AES-128 decrypted. */
@RunWith(RobolectricTestRunner::class)
class HlsTest {
    private val server = MockWebServer()
    private val files = mutableMapOf<String, ByteArray>()
    private val seen = mutableListOf<RecordedRequest>()
    /**
     * Five segments of 3000, 3100, 3200, 3300 and 3400 bytes with different seeds, so a wrong
     * order or a missing segment changes the joined bytes.
     */
    private val segments = (0 until 5).map { TestSupport.bytes(3000 + it * 100, seed = it) }
    /**
     * 16 bytes, the key size for AES-128.
     */
    private val key = ByteArray(16) { (it * 7).toByte() }

    @Before
    fun setUp() {
        TestSupport.storage()
        // Clears earlier tasks and the loaded flag before start, so the engine rereads its
        // records.
        TestSupport.resetEngine()
        DownloadEngine.start()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(seen) { seen += request }
                // Dropping the query lets "?token=1" and any other query still match the stored
                // path; unknown paths get a 404.
                val body = files[request.path!!.substringBefore('?')] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(Buffer().write(body))
            }
        }
    }

    @After
    fun tearDown() {
        TestSupport.resetEngine()
        server.shutdown()
    }

    /**
     * PKCS5 padding fills each segment up to a 16-byte block, so 3000 bytes encrypt to 3008.
     */
    private fun encrypt(data: ByteArray, iv: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        doFinal(data)
    }

    private fun download(path: String, name: String): ByteArray {
        // The Referer passed here must appear on every request the task makes.
        DownloadEngine.startHttp(server.url(path).toString() + "?token=1", name, mapOf("Referer" to "https://site.example/"))
        // Output name rule: "movie.m3u8" becomes "movie.ts", "secret.mp4.m3u8" becomes
        // "secret.mp4" and "show" becomes "show.ts".
        val out = name.removeSuffix(".m3u8").let { if (it.endsWith(".ts") || it.endsWith(".mp4")) it else "$it.ts" }
        TestSupport.waitFor(timeoutMs = 20_000) { DownloadEngine.completed().any { it.name == out } }
        val task = DownloadEngine.completed().first { it.name == out }
        val file = File(DownloadEngine.resolveFile(task.path, task.name))
        // the segment folder is gone once they are joined
        assertFalse(File(file.parentFile, ".${file.name}.hls").exists())
        return file.readBytes()
    }

    @Test
    fun joinsAPlainPlaylistInOrderWithTheTaskHeaders() {
        files["/v/index.m3u8"] = ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n" +
            segments.indices.joinToString("") { "#EXTINF:4,\nseg$it.ts\n" } + "#EXT-X-ENDLIST\n").toByteArray()
        segments.forEachIndexed { i, s -> files["/v/seg$i.ts"] = s }
        val joined = download("/v/index.m3u8", "movie.m3u8")
        assertArrayEquals(segments.reduce { a, b -> a + b }, joined)
        // This covers the playlist and every segment request, not only the first.
        assertTrue(seen.all { it.getHeader("Referer") == "https://site.example/" })
    }

    @Test
    fun decryptsAes128WithTheGivenIvOrTheSequenceNumber() {
        val iv = ByteArray(16) { 9 }
        files["/enc/key.bin"] = key
        // With media sequence 7, segment i has sequence 7+i; its derived IV is 16 bytes with that
        // number in the last byte, for example 9 for segment 2 and 10 for segment 3.
        val seq = 7
        val lines = StringBuilder("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:$seq\n")
        segments.forEachIndexed { i, s ->
            if (i == 0) lines.append("#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x${iv.joinToString("") { "%02x".format(it) }}\n")
            // The second key line has an absolute URI and no IV, so segments 2 and 3 use the
            // sequence-number IV.
            if (i == 2) lines.append("#EXT-X-KEY:METHOD=AES-128,URI=\"/enc/key.bin\"\n")
            // METHOD=NONE leaves segment 4 in plain text.
            if (i == 4) lines.append("#EXT-X-KEY:METHOD=NONE\n")
            lines.append("#EXTINF:4,\ns$i.ts\n")
            val seqIv = ByteArray(16).also { it[15] = (seq + i).toByte() }
            files["/enc/s$i.ts"] = when {
                i < 2 -> encrypt(s, iv)
                i < 4 -> encrypt(s, seqIv)
                else -> s
            }
        }
        files["/enc/index.m3u8"] = lines.append("#EXT-X-ENDLIST\n").toString().toByteArray()
        // The expected output is the plain concatenation, so every segment must be decrypted with
        // its own IV.
        assertArrayEquals(segments.reduce { a, b -> a + b }, download("/enc/index.m3u8", "secret.mp4.m3u8"))
        // the key is fetched once
        assertEquals(1, seen.count { it.path == "/enc/key.bin" })
    }

    @Test
    fun masterPlaylistTakesTheHighestBandwidth() {
        files["/m/master.m3u8"] = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=640x360\nlow/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720\nhttp://${server.hostName}:${server.port}/m/high/index.m3u8\n").toByteArray()
        files["/m/low/index.m3u8"] = "#EXTM3U\n#EXTINF:4,\na.ts\n#EXT-X-ENDLIST\n".toByteArray()
        files["/m/low/a.ts"] = TestSupport.bytes(100, seed = 1)
        files["/m/high/index.m3u8"] = "#EXTM3U\n#EXTINF:4,\na.ts\n#EXTINF:4,\nb.ts\n#EXT-X-ENDLIST\n".toByteArray()
        files["/m/high/a.ts"] = segments[0]
        files["/m/high/b.ts"] = segments[1]
        assertArrayEquals(segments[0] + segments[1], download("/m/master.m3u8", "show"))
        // No request under /m/low/ shows that only the 900000 variant was fetched.
        assertFalse(seen.any { it.path!!.startsWith("/m/low/") })
    }
}

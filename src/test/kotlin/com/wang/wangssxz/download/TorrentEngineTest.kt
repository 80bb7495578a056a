/*
 * Tests magnet, torrent, thunder and ed2k jobs as the app starts them, either by launching
 * MainActivity with an ACTION_VIEW intent carrying the link or by calling DownloadEngine.startDown
 * directly. TestSupport.swarm() gives a directory that serves as the source of content; pack()
 * writes a three-file torrent into it, and files placed under it can be fetched by the engine.
 * Tests check the saved .torrent, the resume and completed record files, the concurrency limit,
 * and that recorded tasks come back paused after a reload.
 */
package com.wang.wangssxz.download

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.MainActivity
import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.TestSupport.shows
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Magnet, torrent, thunder and ed2k jobs on the Xunlei stand-in, as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class TorrentEngineTest {
    /**
     * An empty rule: activities are launched through TestSupport.launch, and the rule finds their
     * UI by text.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * lateinit because the swarm is created anew in setUp for each test.
     */
    private lateinit var swarm: File
    /**
     * Fixed seeds give distinct, repeatable contents for byte-for-byte comparison.
     */
    private val video = TestSupport.bytes(40_000, seed = 1)
    private val cover = TestSupport.bytes(3_000, seed = 2)
    private val notes = TestSupport.bytes(500, seed = 3)

    @Before
    fun setUp() {
        TestSupport.storage()
        // Storage is prepared first so the swarm and the engine's paths exist before the engine is
        // reset.
        swarm = TestSupport.swarm()
        TestSupport.resetEngine()
    }

    @After
    fun tearDown() {
        TestSupport.closeActivities(compose)
        // Some tests slow transfers through xunlei.rate; clearing it keeps later tests from
        // inheriting that rate.
        System.clearProperty("xunlei.rate")
        TestSupport.resetEngine()
    }

    private fun view(link: String) = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))

    /**
     * Returns the .torrent file and its info hash; movie.mp4 sits in a video subfolder, so nested
     * paths are covered too.
     */
    private fun pack(): Pair<File, String> =
        TestSupport.torrent(swarm, "Pack", listOf("video/movie.mp4" to video, "cover.jpg" to cover, "notes.txt" to notes))

    @Test
    fun magnetInTheSwarmEndsInTheTorrentFileAndItsFilesList() {
        val (_, hash) = pack()
        // The link carries the hash in upper case, and the saved torrent is looked up under that
        // same upper-case form.
        TestSupport.launch(view("magnet:?xt=urn:btih:${hash.uppercase()}&dn=Pack"))
        val saved = File(Paths.torrentFile(hash.uppercase()))
        TestSupport.waitFor(compose) { saved.exists() }
        TestSupport.waitFor(compose) { compose.shows("movie.mp4") }
        assertTrue(compose.shows("cover.jpg"))
        // Three entries, matching the three files pack() put in.
        assertEquals(3, XL.torrentInfo(saved.path).mFileCount)
    }

    @Test
    fun magnetMissingFromTheSwarmEndsInTheFailureMessage() {
        // A 40-character hash that pack() never added to the swarm, so the lookup must fail.
        TestSupport.launch(view("magnet:?xt=urn:btih:" + "ab".repeat(20)))
        // The failure toast is the expected outcome when the magnet cannot be resolved.
        TestSupport.waitFor(compose) { ShadowToast.getTextOfLatestToast() == "解析失败,请授予软件存储权限" }
        assertFalse(File(Paths.torrentFile("ab".repeat(20))).exists())
    }

    @Test
    fun downloadsOneFileOfATorrentWithItsRecords() {
        val (torrent, _) = pack()
        // A low rate keeps the transfer running long enough for the running and resume-record
        // checks just below.
        System.setProperty("xunlei.rate", "20000")
        DownloadEngine.start()
        // Index 0 selects movie.mp4 only; a null return means the task was accepted.
        assertEquals(null, DownloadEngine.startDown(torrent.path, intArrayOf(0), arrayOf("movie.mp4"), "7777777"))
        val task = DownloadEngine.tasks.value.single()
        assertTrue(task.running)
        // While a task runs, its record sits in the resume file under the 标题= key.
        assertTrue(Paths.resumeFile.readText().contains("标题=movie.mp4"))
        TestSupport.waitFor { DownloadEngine.completed().any { it.name == "movie.mp4" } }
        val file = File(DownloadEngine.resolveFile(task.path, "movie.mp4"))
        assertArrayEquals(video, file.readBytes())
        // only the chosen file was fetched
        assertEquals(listOf("movie.mp4"), File(task.path).walk().filter { it.isFile }.map { it.name }.toList())
        // On completion the record moves from the resume file to the completed file.
        assertFalse(Paths.resumeFile.readText().contains("标题=movie.mp4"))
        assertTrue(Paths.completedFile.readText().contains("标题=movie.mp4"))
    }

    @Test
    fun thunderAndEd2kLinksReachTheLinkTask() {
        val server = MockWebServer()
        val body = TestSupport.bytes(7000, seed = 5)
        // A single queued response, so the task's first request must be the one that gets the
        // body.
        server.enqueue(MockResponse().setBody(Buffer().write(body)))
        val http = server.url("/files/report.pdf").toString()
        // The thunder link is base64 of the URL wrapped in AA and ZZ; the app has to strip those
        // markers to reach the HTTP address.
        val thunder = "thunder://" + Base64.encodeToString("AA${http}ZZ".toByteArray(), Base64.NO_WRAP)
        TestSupport.launch(view(thunder))
        // The confirmation dialog names the file from the URL's last path segment.
        TestSupport.waitFor(compose) { compose.shows("开始下载") }
        assertTrue(compose.shows("是否开始下载“report.pdf”？"))
        compose.onNodeWithText("开始下载").performClick()
        TestSupport.waitFor { DownloadEngine.completed().any { it.name == "report.pdf" } }
        val task = DownloadEngine.completed().first { it.name == "report.pdf" }
        assertArrayEquals(body, File(DownloadEngine.resolveFile(task.path, task.name)).readBytes())
        server.shutdown()

        File(swarm, "shared").mkdirs()
        File(swarm, "shared/clip.avi").writeBytes(video)
        // The ed2k link carries name, size and a 32-character hash; its content comes from the
        // clip placed under the swarm's shared folder just above.
        DownloadEngine.startDown("ed2k://|file|clip.avi|${video.size}|0123456789ABCDEF0123456789ABCDEF|/", intArrayOf(0), arrayOf("clip.avi"), "ed2k")
        TestSupport.waitFor { DownloadEngine.completed().any { it.name == "clip.avi" } }
        val clip = DownloadEngine.completed().first { it.name == "clip.avi" }
        assertArrayEquals(video, File(DownloadEngine.resolveFile(clip.path, clip.name)).readBytes())
    }

    @Test
    fun restoresRecordedTasksPausedAndHonoursTheConcurrencyLimit() {
        val (torrent, _) = pack()
        // A slower rate than in the single-file test keeps the first task running while the second
        // is added.
        System.setProperty("xunlei.rate", "2000")
        // maxnu of 1 allows a single running task, so the second start is queued.
        Prefs.put("maxnu", 1)
        DownloadEngine.start()
        assertEquals(null, DownloadEngine.startDown(torrent.path, intArrayOf(0), arrayOf("movie.mp4"), "7777777"))
        // A queued start returns this message instead of null, and the task stays in the list as
        // not running.
        assertEquals("正在下载任务数已最大，已添加列表稍后下载",
            DownloadEngine.startDown(torrent.path, intArrayOf(1), arrayOf("cover.jpg"), "7777777"))
        assertEquals(listOf(true, false), DownloadEngine.tasks.value.map { it.running })

        // as after a restart: the records come back, all paused
        DownloadEngine::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(DownloadEngine, false)
        // Pausing first stops the running transfer so the reload begins from stored records alone.
        DownloadEngine.pauseAll()
        DownloadEngine.start()
        assertEquals(listOf("movie.mp4", "cover.jpg"), DownloadEngine.tasks.value.map { it.name })
        assertTrue(DownloadEngine.tasks.value.all { it.paused })
    }
}

package com.wang.wangssxz

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.download.DownloadEngine
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration

/** What the tests share: the device's storage, the Xunlei swarm, torrents, waiting, launching. */
object TestSupport {

    /** The shared storage volume a device has; the app keeps its ssxz folder there. */
    fun storage() {
        ShadowEnvironment.addExternalDir("storage")
    }

    /** A fresh swarm folder for the Xunlei stand-in, named by the xunlei.swarm setting. */
    fun swarm(): File = Files.createTempDirectory("swarm").toFile().also { System.setProperty("xunlei.swarm", it.path) }

    /** Forget the engine's tasks and let it read its records again, as after a restart. */
    fun resetEngine() {
        DownloadEngine.delete(DownloadEngine.tasks.value.map { it.name })
        DownloadEngine::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(DownloadEngine, false)
    }

    private val launched = mutableListOf<ActivityController<*>>()

    fun launch(intent: Intent? = null): MainActivity {
        storage()
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            intent ?: Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        launched += controller
        return controller.setup().get()
    }

    /** Delivers an intent to the running MainActivity, as the system does for a notification tap. */
    fun deliver(intent: Intent) {
        launched.last().newIntent(intent)
    }

    /** Ends the activities a test started, so their screens stop drawing into the next test. */
    fun closeActivities(compose: ComposeTestRule? = null) {
        compose?.mainClock?.autoAdvance = true
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the main looper and Compose's frame clock in 100 ms steps, and real time, until [done]
     * holds. The frame clock is driven by hand because spinners animate forever, so "idle" never
     * comes while one shows.
     */
    fun waitFor(compose: ComposeTestRule? = null, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        compose?.mainClock?.autoAdvance = false
        while (true) {
            // as the test rule's own idling does: state written outside composition reaches it
            // even when the dispatcher that normally sends this was left behind by an earlier test
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose?.mainClock?.advanceTimeBy(100)
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting; on screen: " + compose?.let { screenTexts(it) } }
            Thread.sleep(20)
        }
    }

    /**
     * Writes a .torrent for [files] (path inside the torrent to content) into the swarm, with the
     * content laid out under the torrent's name as peers would hold it; returns the info-hash.
     */
    fun torrent(swarm: File, name: String, files: List<Pair<String, ByteArray>>, single: Boolean = false): Pair<File, String> {
        val info: Map<String, Any> = if (single) {
            mapOf("length" to files[0].second.size.toLong(), "name" to name, "piece length" to 16384L, "pieces" to "")
        } else {
            mapOf(
                "files" to files.map { (path, bytes) -> mapOf("length" to bytes.size.toLong(), "path" to path.split('/')) },
                "name" to name, "piece length" to 16384L, "pieces" to "",
            )
        }
        files.forEach { (path, bytes) ->
            val f = if (single) File(swarm, name) else File(swarm, "$name/$path")
            f.parentFile.mkdirs()
            f.writeBytes(bytes)
        }
        val infoBytes = bencode(info)
        val file = File(swarm, "$name.torrent")
        file.writeBytes("d4:info".toByteArray() + infoBytes + "e".toByteArray())
        val hash = MessageDigest.getInstance("SHA-1").digest(infoBytes).joinToString("") { "%02x".format(it) }
        return file to hash
    }

    private fun bencode(v: Any): ByteArray = ByteArrayOutputStream().also { out ->
        fun w(x: Any) {
            when (x) {
                is Long -> out.write("i${x}e".toByteArray())
                is String -> x.toByteArray().let { out.write("${it.size}:".toByteArray()); out.write(it) }
                is List<*> -> { out.write('l'.code); x.forEach { w(it!!) }; out.write('e'.code) }
                is Map<*, *> -> { out.write('d'.code); x.entries.sortedBy { it.key as String }.forEach { w(it.key!!); w(it.value!!) }; out.write('e'.code) }
            }
        }
        w(v)
    }.toByteArray()

    /** Lets navigation and dialog transitions finish (1 s of frames). */
    fun settle(compose: ComposeTestRule) {
        var frames = 0
        waitFor(compose) { ++frames >= 10 }
    }

    /** The texts and content descriptions on screen, in tree order. */
    fun screenTexts(compose: ComposeTestRule): List<String> = compose.onAllNodes(hasText("", substring = true) or hasContentDescription("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }

    /** Whether a node with this text (or content description) is on screen now. */
    fun ComposeTestRule.shows(text: String, substring: Boolean = false): Boolean =
        onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeTestRule.matching(text: String) = onAllNodes(hasText(text) or hasContentDescription(text))

    /** Waits for [text] (or a control described so) and clicks the first one. */
    fun ComposeTestRule.click(text: String) {
        waitFor(this) { shows(text) }
        // a control below the fold is swiped into view first, as a user would
        repeat(8) {
            val node = matching(text).onFirst().fetchSemanticsNode()
            val window = (node.root as ViewRootForTest).view.height
            // a node scrolled out of its container has empty (clipped) bounds
            if (!node.boundsInWindow.isEmpty && node.boundsInWindow.bottom <= window) return@repeat
            onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(text) or hasContentDescription(text)))
                .onFirst().performTouchInput { swipeUp() }
            settle(this)
        }
        matching(text).onFirst().performClick()
        settle(this)
    }

    fun ComposeTestRule.longClick(text: String) {
        waitFor(this) { shows(text) }
        matching(text).onFirst().performTouchInput { longClick() }
        settle(this)
    }

    /** Clicks a dialog's button. */
    fun ComposeTestRule.clickInDialog(text: String) {
        val node = hasText(text) and hasAnyAncestor(isDialog())
        waitFor(this) { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(node).onFirst().performClick()
        settle(this)
    }

    /** Types into the first text field on screen, replacing what it holds. */
    fun ComposeTestRule.type(text: String) {
        waitFor(this) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
        settle(this)
    }

    /** A GET request as a WebView reports it to its client. */
    fun webRequest(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    fun bytes(size: Int, seed: Int = 7): ByteArray = ByteArray(size) { ((it * 31 + seed) % 251).toByte() }

    /** Serves [body] at any path, honouring Range requests when [ranges] is true. */
    class RangeDispatcher(private val body: ByteArray, private val ranges: Boolean = true, private val throttle: Long = 0) : Dispatcher() {
        val requests = mutableListOf<String?>()

        override fun dispatch(request: RecordedRequest): MockResponse {
            val range = request.getHeader("Range")
            synchronized(requests) { requests += range }
            val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
            val resp = if (ranges && m != null) {
                val from = m.groupValues[1].toInt()
                val to = m.groupValues[2].toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
                MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${body.size}")
                    .setBody(Buffer().write(body, from, to - from + 1))
            } else {
                MockResponse().setBody(Buffer().write(body))
            }
            resp.setHeader("Content-Type", "application/octet-stream")
            if (throttle > 0) resp.throttleBody(throttle, 100, java.util.concurrent.TimeUnit.MILLISECONDS)
            return resp
        }
    }
}

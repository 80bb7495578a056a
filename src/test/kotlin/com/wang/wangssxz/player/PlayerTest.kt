/*
 * Tests PlayerActivity built from PlayerActivity.intent with Robolectric, playing from a
 * MockWebServer that answers every request with the same media bytes, or from local files under
 * Paths.base. The compose rule finds controls by their text and drives taps, slider changes and
 * touch gestures, and the activity's playing, position, duration, speed, crop and locked values
 * confirm each effect. Positions are saved through PositionManager, and casting goes to local
 * DlnaRenderer instances found through the dlna.ssdp system property. Each built controller is
 * kept so tearDown can pause, stop and destroy it before the server shuts down.
 */
package com.wang.wangssxz.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.fenvorix.aplayer.tools.PositionManager
import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.TestSupport.click
import com.wang.wangssxz.TestSupport.shows
import com.wang.wangssxz.core.Paths
import dlna.renderer.DlnaRenderer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The video player on the APlayer stand-in, started with the intent UiHost builds, and casting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a common phone: at 320dp the lock button sits under the rewind button
class PlayerTest {
    /**
     * An empty rule that attaches to the activities Robolectric builds in open().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * 655,360 bytes, which at 16 KiB per second of media gives the 40,000 ms duration checked in
     * the HTTP test.
     */
    private val media = TestSupport.bytes(40 * 16 * 1024)   // 40 s at the stand-in's nominal rate
    /**
     * Kept so tearDown can close every player a test opened.
     */
    private val players = mutableListOf<ActivityController<PlayerActivity>>()

    @Before
    fun setUp() {
        TestSupport.storage()
        // Every path and every request, repeats included, gets the full body.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(media))
        }
        // Started here so url() and port stay fixed for the whole test.
        server.start()
    }

    @After
    fun tearDown() {
        compose.mainClock.autoAdvance = true
        // runCatching lets one already finished activity fail without skipping teardown of the
        // rest.
        players.forEach { runCatching { it.pause().stop().destroy() } }
        server.shutdown()
    }

    /** What UiHost.playInternal / playLocal start. */
    private fun open(url: String, headers: Map<String, String> = emptyMap(), local: String? = null): PlayerActivity {
        // The headers travel inside the intent and must reach the HTTP request.
        val intent = PlayerActivity.intent(app, "Clip", url, headers)
        // The localFile extra marks the source as a local file.
        if (local != null) intent.putExtra("localFile", local)
        val c = Robolectric.buildActivity(PlayerActivity::class.java, intent)
        players += c
        // setup() moves the activity through create, start and resume before it is returned.
        return c.setup().get()
    }

    /**
     * Creates the parent folders first; calling it twice rewrites the same clip.mp4.
     */
    private fun file(bytes: ByteArray = media) = File(Paths.base, "clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun showControls(player: PlayerActivity) {
        // the lock button shows whenever the controls do
        if (!compose.shows("锁定") && !compose.shows("解锁")) {
            compose.onRoot().performTouchInput { click(center) }
            TestSupport.settle(compose)
        }
        assertTrue(player.position >= 0)
    }

    @Test
    fun playsAnHttpUrlWithItsHeadersAndControlsIt() {
        val player = open(server.url("/v.mp4").toString(), mapOf("Referer" to "https://site.example/", "Cookie" to "sid=1", "User-Agent" to "UA/1"))
        TestSupport.waitFor(compose) { player.playing }
        // The first recorded request is the player's, so its headers show what the intent carried.
        val req = server.takeRequest()
        assertEquals("https://site.example/", req.getHeader("Referer"))
        assertEquals("sid=1", req.getHeader("Cookie"))
        assertEquals("UA/1", req.getHeader("User-Agent"))
        assertEquals(40_000, player.duration)

        // pause and play
        compose.click("暂停")
        assertFalse(player.playing)
        compose.click("播放")
        assertTrue(player.playing)
        // seek with the slider
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(20_000f) }
        TestSupport.settle(compose)
        // The upper bound leaves 2.5 s for playback to run on while the UI settles.
        assertTrue(player.position in 20_000..22_500)
        // double tap on the right third skips 10 s
        val before = player.position
        // 90% of the width lies in the right third of the screen.
        compose.onRoot().performTouchInput { doubleClick(centerRight.copy(x = width * 0.9f)) }
        TestSupport.settle(compose)
        assertTrue(player.position >= before + 10_000)
    }

    @Test
    fun speedMenuCropLockAndRotate() {
        val player = open(file().path, local = file().path)
        TestSupport.waitFor(compose) { player.playing }
        compose.click("倍速")
        compose.click("1.5x")
        // Speed is kept in percent: 1.5x reads as 150.
        assertEquals(150, player.speed)
        val from = player.position
        var ticks = 0
        TestSupport.waitFor(compose) { ++ticks >= 40 }      // 4 s of the clock; the screen reads the position every 0.5 s
        // At 1.5x, 4 s of clock moves about 6,000 ms of media; 5,000 leaves room for the
        // half-second read interval.
        assertTrue("${player.position - from}", player.position - from >= 5_000)

        showControls(player)
        compose.click("适应")
        // Once crop is on, the button label switches to 填充.
        assertTrue(player.crop && compose.shows("填充"))
        compose.click("锁定")
        assertTrue(player.locked)
        TestSupport.waitFor(compose) { !compose.shows("快进 10 秒") }   // the rest fades out
        // While locked, back shows a toast instead of closing the player.
        player.onBackPressedDispatcher.onBackPressed()
        assertEquals("屏幕已锁定，请先解锁", ShadowToast.getTextOfLatestToast())
        // The controls faded after locking, so they are brought back before tapping unlock.
        showControls(player)
        compose.click("解锁")
        assertFalse(player.locked)
        showControls(player)
        compose.click("旋转屏幕")
        // Rotating asks for sensor landscape rather than a fixed landscape side.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
    }

    @Test
    fun closingSavesThePositionReopeningResumesAndTheEndClearsIt() {
        val path = file().path
        val first = open(path, local = path)
        TestSupport.waitFor(compose) { first.playing }
        first.seekTo(12_000)
        showControls(first)
        // The back button closes the player, which saves the current position.
        compose.click("返回")
        assertTrue(first.isFinishing)
        val saved = PositionManager.getInstance(app).getPosition(path)
        // The range allows for up to a second of playback between the seek and the close.
        assertTrue("$saved", saved in 12_000..13_000)

        val second = open(path, local = path)
        // Waiting for a position at or past the saved one shows the second player resumed rather
        // than starting at zero.
        TestSupport.waitFor(compose) { second.playing && second.position >= saved }
        // to the end: the saved position goes and the player closes
        second.seekTo(38_500)
        TestSupport.waitFor(compose) { second.isFinishing }
        assertEquals(0, PositionManager.getInstance(app).getPosition(path))
    }

    @Test
    fun anUnreadableSourceOffersAnotherApp() {
        // The file is never written, so opening it fails.
        val missing = File(Paths.base, "gone.mp4").path
        val player = open(missing, local = missing)
        TestSupport.waitFor(compose) { compose.shows("视频打开失败") }
        compose.click("用其他应用打开")
        val chooser = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The file is offered through the FileProvider URI under external/ssxz; anything after a
        // '?' is dropped before comparing.
        assertEquals("content://com.wang.wangssxz.fileprovider/external/ssxz/gone.mp4", view.data.toString().substringBefore('?'))
    }

    @Test
    fun castsThroughTheRelayAndControlsTheRenderer() {
        // use closes the renderer when the block ends.
        DlnaRenderer("Living Room TV").start().use { tv ->
            System.setProperty("dlna.ssdp", "127.0.0.1:${tv.ssdpPort()}")
            val url = server.url("/movie.mp4").toString().replace("localhost", "127.0.0.1")
            val player = open(url)
            TestSupport.waitFor(compose) { player.playing }
            // Seeking to 8 s first lets the cast be checked to start from there.
            player.seekTo(8_000)
            showControls(player)
            compose.click("投屏")
            compose.click("Living Room TV")
            TestSupport.waitFor(compose) { compose.shows("正在投屏到 Living Room TV") }
            // the TV got the video through the relay, not the phone's own loopback address
            assertEquals("Clip", tv.title())
            assertTrue(tv.uri().endsWith("/movie.mp4") && !tv.uri().contains(":${server.port}/"))
            // The TV read the whole media body through the relay.
            TestSupport.waitFor(compose) { tv.bytesRead() == media.size.toLong() }
            assertEquals("PLAYING", tv.state())
            TestSupport.waitFor(compose) { tv.positionSeconds() >= 8 }

            compose.click("暂停")
            TestSupport.waitFor(compose) { tv.state() == "PAUSED_PLAYBACK" }
            compose.click("播放")
            TestSupport.waitFor(compose) { tv.state() == "PLAYING" }
            val at = tv.positionSeconds()
            compose.click("快进 10 秒")
            // Skipping forward on the phone moves the TV's position by at least 10 s.
            TestSupport.waitFor(compose) { tv.positionSeconds() >= at + 10 }

            // switching to another TV stops this one and carries on from where it was
            DlnaRenderer("Bedroom TV").start().use { tv2 ->
                System.setProperty("dlna.ssdp", "127.0.0.1:${tv2.ssdpPort()}")
                compose.click("切换设备")
                compose.click("Bedroom TV")
                TestSupport.waitFor(compose) { compose.shows("正在投屏到 Bedroom TV") }
                // Switching stops the first TV, and the second starts at or past the first one's
                // position.
                assertEquals("STOPPED", tv.state())
                assertTrue("${tv2.positionSeconds()}", tv2.positionSeconds() >= at + 10)
                compose.click("退出投屏")
                TestSupport.waitFor(compose) { tv2.state() == "STOPPED" }
            }
            // After exiting the cast, no casting banner remains.
            assertFalse(compose.shows("正在投屏到", substring = true))
            System.clearProperty("dlna.ssdp")
        }
    }
}

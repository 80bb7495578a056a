/*
 * Drives the audio screen on MainActivity through its UiHost, playing a local file and an HTTP URL
 * on Robolectric's MediaPlayer. Durations and failures are registered for each data source before
 * playback starts. The create listener stores every new MediaPlayer in player, so assertions read
 * the one the screen built. SpeedMediaPlayer keeps the PlaybackParams the screen sets, so the
 * speed change can be checked.
 */
package com.wang.wangssxz.ui

import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.wang.wangssxz.MainActivity
import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.TestSupport.click
import com.wang.wangssxz.TestSupport.shows
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

/** The audio screen on Robolectric's MediaPlayer, opened through UiHost as the lists and plugins open it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioScreenTest.SpeedMediaPlayer::class])
class AudioScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Robolectric's MediaPlayer keeps no playback speed; this one keeps what the screen sets. */
    @Implements(MediaPlayer::class)
    class SpeedMediaPlayer : ShadowMediaPlayer() {
        // Starts at speed 1, matching the 倍速 1x label the screen shows first.
        private var params = PlaybackParams().setSpeed(1f)

        @Implementation
        protected fun getPlaybackParams(): PlaybackParams = params

        @Implementation
        protected fun setPlaybackParams(value: PlaybackParams) {
            params = value
        }
    }

    private var player: MediaPlayer? = null

    @Before
    fun setUp() {
        // Each MediaPlayer the screen creates replaces the previous one held here, so player is
        // always the most recent.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    @After
    fun tearDown() = TestSupport.closeActivities(compose)

    /**
     * Reads MainActivity's private uiHost field by reflection, from the activity that
     * TestSupport.launch starts.
     */
    private fun host(): UiHost = MainActivity::class.java.getDeclaredField("uiHost")
        .apply { isAccessible = true }.get(TestSupport.launch()) as UiHost

    @Test
    fun playsALocalFileWithSpeedLoopAndSkips() {
        val ui = host()
        val song = File(Paths.downloadDir, "song.mp3").apply { parentFile!!.mkdirs(); writeBytes(TestSupport.bytes(1000)) }
        // Registers a 30_000 ms duration for the file's path, which the screen shows as 00:30.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.path), MediaInfo(30_000, 0))
        ui.playAudioFile("Song", song.path)
        TestSupport.waitFor(compose) { compose.shows("暂停") }
        assertTrue(compose.shows("本地文件") && compose.shows("00:30"))
        assertTrue(player!!.isPlaying)

        compose.click("暂停")
        assertFalse(player!!.isPlaying)
        compose.click("倍速 1x")
        assertTrue(compose.shows("倍速 1.25x"))
        // One press moves the speed from 1x to 1.25x, and setting the speed leaves a paused player
        // paused.
        assertEquals(1.25f, player!!.playbackParams.speed)
        assertFalse(player!!.isPlaying)
        compose.click("循环播放")
        assertEquals("单曲循环", ShadowToast.getTextOfLatestToast())
        assertTrue(player!!.isLooping)
        // From near the start, 下一句 puts the position in 10_000..11_000 ms, which shows as 00:10.
        compose.click("下一句")
        assertTrue(player!!.currentPosition in 10_000..11_000 && compose.shows("00:10"))
        compose.click("播放")
        assertTrue(player!!.isPlaying)
    }

    @Test
    fun playsAnHttpUrlAndAFailureOffersRetry() {
        val ui = host()
        val url = "http://127.0.0.1:8080/radio/track.mp3"
        // A 60_000 ms duration, shown as 01:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(60_000, 0))
        ui.playAudioUrl("Track", url, mapOf("Referer" to "https://site.example/"))
        TestSupport.waitFor(compose) { compose.shows("暂停") }
        assertTrue(compose.shows("在线播放") && compose.shows("01:00"))
        // The player's data source is the plain URL; the Referer passed to playAudioUrl does not
        // alter it.
        assertEquals(DataSource.toDataSource(url), shadowOf(player!!).dataSource)

        val broken = File(Paths.downloadDir, "broken.mp3").path
        // Registering an IOException for this path makes opening it fail, so the screen shows its
        // error with a retry.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), IOException("unreadable"))
        // Leaves the current audio screen before the next file is opened.
        ui.back()
        ui.playAudioFile("Broken", broken)
        TestSupport.waitFor(compose) { compose.shows("无法播放这个音频") }
        // Retry hands the file to PlayerActivity through the localFile extra, instead of trying
        // MediaPlayer again.
        compose.click("重试")
        val started = shadowOf(ui.context as MainActivity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(broken, started.getStringExtra("localFile"))
    }
}

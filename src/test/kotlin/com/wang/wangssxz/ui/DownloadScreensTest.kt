/*
 * Runs the download flows end to end through MainActivity's screens. It covers parsing a magnet,
 * adding files, pausing, resuming and deleting, opening completed files, the finished
 * notification, favourites, history and settings. setUp builds a swarm and a torrent named Show
 * with four files, one of which is itself a torrent, and keeps its hash for magnet links.
 * DownloadEngine is reset before and after each test. Tests that need a task still running set the
 * xunlei.rate system property, and tearDown clears it so it does not carry over into other tests.
 * Most tests start with openShow, which leaves Show's files list on screen.
 */
package com.wang.wangssxz.ui

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Process
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.MainActivity
import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.TestSupport.click
import com.wang.wangssxz.TestSupport.clickInDialog
import com.wang.wangssxz.TestSupport.longClick
import com.wang.wangssxz.TestSupport.shows
import com.wang.wangssxz.TestSupport.type
import com.wang.wangssxz.core.Favorites
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.download.HttpDownloader
import com.wang.wangssxz.player.PlayerActivity
import com.wang.wangssxz.ui.screens.HomeState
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
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** The download jobs as a user runs them through the screens, on the Xunlei stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var swarm: File
    private lateinit var hash: String
    private lateinit var activity: MainActivity
    /**
     * video and cover are compared byte for byte with the downloaded files, so the test keeps
     * their contents.
     */
    private val video = TestSupport.bytes(150_000, seed = 1)
    private val song = TestSupport.bytes(400_000, seed = 2)
    /**
     * An 8x8 PNG encoded when the test object is built; the downloaded cover.png must match it
     * exactly.
     */
    private val cover: ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Before
    fun setUp() {
        swarm = TestSupport.swarm()
        // bonus.mkv's torrent is built first, and its bytes become extra.torrent inside Show, so
        // opening extra.torrent later lists bonus.mkv.
        val inner = TestSupport.torrent(swarm, "bonus.mkv", listOf("bonus.mkv" to TestSupport.bytes(1000)), single = true).first.readBytes()
        // The second value from torrent() is used as the btih hash in every magnet link these
        // tests type.
        hash = TestSupport.torrent(swarm, "Show", listOf(
            "ep1.mp4" to video, "art/cover.png" to cover, "song.mp3" to song, "extra.torrent" to inner)).second
        TestSupport.resetEngine()
        // the downloads tab's page is process state: each test starts on 下载中
        HomeState.downloadsPage = 0
    }

    @After
    fun tearDown() {
        TestSupport.closeActivities(compose)
        System.clearProperty("xunlei.rate")
        TestSupport.resetEngine()
    }

    /**
     * Waits for a text on screen, up to 15_000 ms unless told otherwise.
     */
    private fun wait(text: String, timeoutMs: Long = 15_000) = TestSupport.waitFor(compose, timeoutMs) { compose.shows(text) }

    /**
     * Each press goes through the back dispatcher and then settles compose, so the next screen is
     * in place before the following press.
     */
    private fun back(times: Int = 1) = repeat(times) {
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.settle(compose)
    }

    /** New task → paste the magnet → 解析 → the files list. */
    private fun openShow() {
        // The activity is kept, because back() and the started-activity checks need it.
        activity = TestSupport.launch()
        compose.click("新建下载")
        compose.type("magnet:?xt=urn:btih:$hash")
        compose.click("解析")
        wait("ep1.mp4")
    }

    /**
     * Finds a completed entry by name and resolves its path and name to the file on disk; it is
     * null while nothing with that name has completed.
     */
    private fun downloaded(name: String) = DownloadEngine.completed().firstOrNull { it.name == name }
        ?.let { File(DownloadEngine.resolveFile(it.path, it.name)) }

    @Test
    fun newTaskMessagesAndTheStoragePermissionPath() {
        activity = TestSupport.launch()
        compose.click("新建下载")
        // Parsing with an empty field only shows a toast.
        compose.click("解析")
        assertEquals("请输入链接.....", ShadowToast.getTextOfLatestToast())
        compose.type("just words")
        compose.click("解析")
        // Text that is not a link is rejected with its own toast.
        assertEquals("不支持此格式链接", ShadowToast.getTextOfLatestToast())

        // storage taken away: the code asks for it and opens the system's page
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        // With MANAGE_EXTERNAL_STORAGE set to MODE_ERRORED just above, a valid magnet now fails
        // the permission check instead of parsing.
        compose.type("magnet:?xt=urn:btih:$hash")
        compose.click("解析")
        assertEquals("请授予读写权限，否则无法解析下载", ShadowToast.getTextOfLatestToast())
        compose.clickInDialog("去授权")
        // 去授权 opens the system's all-files-access settings page.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun downloadsOneAndABatchThenPausesResumesAndDeletes() {
        // Set before openShow, so the tasks added in this test run with it.
        System.setProperty("xunlei.rate", "20000")
        openShow()
        // ep1.mp4 is 150_000 bytes, and 150_000 / 1024 = 146.48, shown as 146KB.
        assertTrue(compose.shows("146KB"))
        // A plain click on ep1.mp4 and 添加下载 add it alone. The long click on song.mp3 then starts a
        // selection that cover.png joins, so the second add queues both.
        compose.click("ep1.mp4")
        compose.click("添加下载")
        compose.longClick("song.mp3")
        compose.click("cover.png")
        compose.click("添加下载")
        // the cover is tiny and may be done already
        assertEquals(setOf("ep1.mp4", "cover.png", "song.mp3"),
            (DownloadEngine.tasks.value + DownloadEngine.completed()).map { it.name }.toSet())
        // Two backs leave the files list and the parse screen, reaching the downloads tab.
        back(2)
        wait("ep1.mp4")
        // pcl is on by default: leaving the files list keeps the screen on
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // pause and resume the video (the first card)
        compose.click("暂停")
        wait("已暂停")
        // 暂停 on the first card pauses the ep1.mp4 task itself, not just the label.
        assertTrue(DownloadEngine.tasks.value.first { it.name == "ep1.mp4" }.paused)
        compose.click("开始")
        // After 开始 the same task runs again.
        TestSupport.waitFor(compose) { DownloadEngine.tasks.value.first { it.name == "ep1.mp4" }.running }
        // delete the song while it runs: its files go
        val song = DownloadEngine.tasks.value.first { it.name == "song.mp3" }
        compose.longClick("song.mp3")
        compose.click("删除")
        compose.clickInDialog("确定删除")
        TestSupport.waitFor(compose) { DownloadEngine.tasks.value.none { it.name == "song.mp3" } }
        // Deleting a running task also removes its file from disk.
        assertFalse(File(song.path).exists())
        // Allows up to 30_000 ms for ep1.mp4 and cover.png to complete.
        TestSupport.waitFor(compose, 30_000) { downloaded("ep1.mp4") != null && downloaded("cover.png") != null }
        assertTrue(video.contentEquals(downloaded("ep1.mp4")!!.readBytes()))
        assertTrue(cover.contentEquals(downloaded("cover.png")!!.readBytes()))
        // Two are completed, ep1.mp4 and cover.png; the deleted song never finishes.
        wait("已完成 2")
    }

    @Test
    fun completedPageOpensEachKindAndDeletes() {
        // The long click on ep1.mp4 starts a selection; the other three are clicked by their shown
        // names, which drop the art/ folder.
        openShow()
        compose.longClick("ep1.mp4")
        listOf("art/cover.png", "song.mp3", "extra.torrent").forEach { compose.click(it.substringAfter('/')) }
        compose.click("添加下载")
        // All four files must be complete before the completed page is opened, so its count reads
        // 4.
        TestSupport.waitFor(compose, 20_000) { DownloadEngine.completed().size == 4 }
        back(2)
        compose.click("已完成 4")

        compose.click("cover.png")
        // Opening an image shows the toast about the image cache.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("提示:图片缓存不会自动删除"))
        back()
        compose.click("song.mp3")
        wait("音频播放")
        back()
        compose.click("ep1.mp4")
        // Opening a video starts PlayerActivity with the downloaded file's path as localFile.
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(downloaded("ep1.mp4")!!.path, player.getStringExtra("localFile"))
        // extra.torrent is parsed as a torrent, and its files list shows bonus.mkv.
        compose.click("extra.torrent")
        wait("bonus.mkv")
        back()

        compose.longClick("song.mp3")
        compose.click("删除")
        compose.clickInDialog("确定")
        wait("已完成 3")
        // The deleted entry is gone from the completed records, so downloaded() finds nothing.
        assertEquals(null, downloaded("song.mp3"))
    }

    @Test
    fun finishedNotificationOpensTheCompletedPage() {
        openShow()
        compose.click("song.mp3")
        compose.click("添加下载")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Picks notifications by their android.title extra; only song.mp3's finished notification
        // should match.
        val finished = { notifications.allNotifications.filter { it.extras.getCharSequence("android.title")?.toString() == "下载完成" } }
        TestSupport.waitFor(compose) { finished().isNotEmpty() }
        val notification = finished().single()
        // savedIntent is the Intent inside the notification's PendingIntent, and it asks to open
        // completed.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("completed", intent.getStringExtra("open"))
        // Delivering the intent to the running activity must switch the screen to the completed
        // page.
        TestSupport.deliver(intent)
        TestSupport.waitFor(compose) { compose.shows("已下载完成", substring = true) }
        assertTrue(compose.shows("song.mp3"))
        TestSupport.settle(compose)
        // later visits to the main screen keep the tab the user is on
        compose.click("我的")
        compose.click("我的收藏")
        back()
        // After visiting 我的, opening 我的收藏 and going back, 我的 stays the selected tab rather than
        // the page the intent opened.
        assertTrue(compose.onAllNodes(hasText("我的") and isSelected()).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun playsWhileDownloadingOnlineAndPreviewsAnImage() {
        System.setProperty("xunlei.rate", "20000")
        openShow()
        compose.click("ep1.mp4")
        compose.click("添加下载")
        back(2)
        // Waits until some bytes have arrived, so 播放 plays the partly downloaded file.
        TestSupport.waitFor(compose) { DownloadEngine.tasks.value.single().downloaded > 0 }
        compose.click("播放")
        val play = shadowOf(activity).nextStartedActivityForResult.intent
        // Playing while downloading hands the player a local HTTP URL on 127.0.0.1.
        assertTrue(play.getStringExtra("url")!!.startsWith("http://127.0.0.1:"))
        // Cleared here, so the second parse and the online play run without the rate.
        System.clearProperty("xunlei.rate")

        compose.click("新建下载")
        compose.type("magnet:?xt=urn:btih:$hash")
        compose.click("解析")
        compose.click("ep1.mp4")
        compose.click("在线播放")
        // Online play starts the player asynchronously, so the test waits until an activity has
        // been started for a result.
        TestSupport.waitFor(compose) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val online = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(online.getStringExtra("url")!!.startsWith("http://127.0.0.1:"))
        // Online play of ep1.mp4 writes it into Paths.cacheDir under its own name while the player
        // is open.
        val cache = File(Paths.cacheDir + "ep1.mp4")
        assertTrue(cache.exists())
        // closing the player cleans the cache
        shadowOf(activity).receiveResult(online, android.app.Activity.RESULT_OK, null)
        // The cache file is removed after the player's result arrives.
        TestSupport.waitFor(compose) { !cache.exists() }

        compose.click("cover.png")
        compose.click("预览图片")
        // The preview shows the image-cache toast; the test waits for it because the preview does
        // not finish at once.
        TestSupport.waitFor(compose) { ShadowToast.getTextOfLatestToast()?.startsWith("提示:图片缓存") == true }
    }

    @Test
    fun favouritesAndHistory() {
        openShow()
        // 收藏 asks for a name, and confirming My show stores exactly one favourite with that name.
        compose.click("收藏")
        compose.type("My show")
        compose.clickInDialog("确定")
        assertEquals("My show", Favorites.list.value.single().name)
        back(2)
        compose.click("我的")
        compose.click("我的收藏")
        compose.click("My show")
        // Renaming goes through the favourite's own menu, which opens when its name is clicked.
        compose.click("重命名")
        compose.type("Season 1")
        compose.clickInDialog("确定")
        wait("Season 1")
        compose.click("Season 1")
        compose.click("复制链接")
        // 复制链接 puts the magnet rebuilt from the hash on the clipboard.
        assertEquals("magnet:?xt=urn:btih:$hash",
            app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        compose.click("Season 1")
        // Parsing from a favourite opens the same files list as pasting the link.
        compose.click("解析")
        wait("ep1.mp4")
        back()
        compose.click("Season 1")
        compose.click("删除收藏")
        compose.clickInDialog("确定")
        // Deleting the only favourite leaves the empty-list text.
        wait("无收藏记录")
        back()
        // Back on the 我的 page, the empty-favourites text no longer shows.
        TestSupport.waitFor(compose) { !compose.shows("无收藏记录") }

        compose.click("历史记录")
        // History holds one cached torrent from this test's parses; choosing it and confirming
        // reopens its files list.
        compose.click("种子缓存 1")
        compose.clickInDialog("选择文件")
        compose.clickInDialog("确定")
        wait("ep1.mp4")
        back()
        // Clearing history asks for confirmation twice, so the dialog button is pressed twice.
        compose.click("清空")
        compose.clickInDialog("确定")
        compose.clickInDialog("确定")
        wait("无解析记录")
        // Clearing also deletes the cached torrent files from Paths.torrentDir.
        assertTrue(File(Paths.torrentDir).listFiles()!!.isEmpty())
    }

    @Test
    fun mineSettingsFeedTheEngineAndClearAllEmptiesIt() {
        System.setProperty("xunlei.rate", "5000")
        openShow()
        compose.click("ep1.mp4")
        compose.click("添加下载")
        back(2)
        compose.click("我的")
        // The first two 减少 buttons each lower a setting by one step, leaving maxTasks and the
        // downloader's thread count both at 3.
        compose.onAllNodes(hasContentDescription("减少"))[0].performClick()
        compose.onAllNodes(hasContentDescription("减少"))[1].performClick()
        TestSupport.settle(compose)
        assertEquals(3, Prefs.maxTasks)
        // The thread setting reaches HttpDownloader directly, not only the preferences.
        assertEquals(3, HttpDownloader.getThreads())
        compose.click("清除全部数据")
        compose.clickInDialog("确定删除")
        // Clearing runs asynchronously, so the test waits for its completion toast.
        TestSupport.waitFor(compose) { ShadowToast.getTextOfLatestToast() == "已全部清除" }
        // The running ep1.mp4 task is removed as well.
        assertTrue(DownloadEngine.tasks.value.isEmpty())
        // what is left are the app's empty folders and record files
        assertTrue(File(Paths.base).walk().filter { it.isFile }.all { it.length() == 0L })
        // No copy of ep1.mp4 remains anywhere under downloadDir.
        assertFalse(File(Paths.downloadDir).walk().any { it.name == "ep1.mp4" })
    }
}

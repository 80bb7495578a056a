/*
 * Drives MainActivity through Compose under Robolectric and checks settings on the Mine tab. The
 * dark-mode switch and the colour chips must change the stored Prefs values, the status bars and
 * the colour drawn on screen, and a restart that reloads Prefs from storage must bring the same
 * colour back. The clipboard switch decides whether the new-download screen offers to parse a
 * copied link. The download-folder setting follows a picked document tree and can be reset. The
 * battery and notification switches open system settings pages. Each test launches its own
 * activity, and tearDown closes it.
 */
package com.wang.wangssxz.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.provider.Settings
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.TestSupport.click
import com.wang.wangssxz.TestSupport.clickInDialog
import com.wang.wangssxz.TestSupport.shows
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Mine and Appearance screens, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * An empty rule starts no activity, so it only sees the composition of the activity that
     * TestSupport.launch starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Closing every activity after each test stops one test's screens from answering the node
     * queries in the next test.
     */
    @After
    fun tearDown() = TestSupport.closeActivities(compose)

    /**
     * Navigates Mine, then Appearance, and waits until the theme-colour section is on screen, so
     * callers can use the switch and the colour chips right away.
     */
    private fun openAppearance(): Activity {
        val activity = TestSupport.launch()
        compose.click("我的")
        compose.click("外观")
        TestSupport.waitFor(compose) { compose.shows("主题色") }
        return activity
    }

    /** What the drawn window shows at the left of the dark-mode switch's track, i.e. its primary colour. */
    private fun switchTrack(activity: Activity): Int {
        // Settling first lets recomposition and the theme change finish, so the drawing does not
        // show the old colour.
        TestSupport.settle(compose)
        // Uses the first toggleable node as the dark-mode switch, so this relies on it being first
        // on the Appearance screen.
        val bounds = compose.onAllNodes(isToggleable()).onFirst().fetchSemanticsNode().boundsInWindow
        val root = activity.window.decorView
        // Draws the whole decor view into a bitmap. Real pixels come out only because the calling
        // test runs in NATIVE graphics mode.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Samples a quarter of the way across the track at its vertical centre. For bounds
        // starting at x 40 with width 52, the pixel read is at x = 40 + 13 = 53.
        return bitmap.getPixel((bounds.left + bounds.width * 0.25f).toInt(), bounds.center.y.toInt())
    }

    /**
     * A light status-bar appearance means dark icons on light bars, so the negation is true once
     * the dark theme reaches the window.
     */
    private fun darkBars(activity: Activity) =
        !WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars

    /**
     * NATIVE graphics mode is what lets switchTrack read real colours from the drawn window.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkModeAndAColourRecolourTheAppAndSurviveARestart() {
        var activity = openAppearance()
        assertFalse(darkBars(activity))
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        TestSupport.settle(compose)
        // The test fixes 2 as the stored theme mode after turning dark mode on.
        assertEquals(2, Prefs.themeMode.intValue)
        assertTrue(darkBars(activity))

        compose.click("森绿")
        assertEquals(3, Prefs.themeColor.intValue)
        val green = switchTrack(activity)
        // Checks only which channel dominates, not an exact colour, and the hex string is the
        // failure message so a wrong pixel can be seen.
        assertTrue(Integer.toHexString(green), Color.green(green) > Color.red(green) && Color.green(green) > Color.blue(green))
        compose.click("绯红")
        val red = switchTrack(activity)
        assertTrue(Integer.toHexString(red), Color.red(red) > Color.green(red) && Color.red(red) > Color.blue(red))

        // a restart reads them back
        TestSupport.closeActivities(compose)
        // Zeroing the in-memory values before Prefs.init means the values checked next must come
        // from storage, not from the first launch.
        Prefs.themeMode.intValue = 0
        Prefs.themeColor.intValue = 0
        Prefs.init(ApplicationProvider.getApplicationContext())
        activity = openAppearance()
        compose.onAllNodes(isToggleable()).onFirst().assertIsOn()
        assertTrue(darkBars(activity))
        // The same chip was restored, so the track must match the earlier sample exactly.
        assertEquals(red, switchTrack(activity))
    }

    @Test
    fun clipboardRecognitionFollowsItsSwitch() {
        val activity = TestSupport.launch()
        // A magnet link with a 40-character hash, copied before any screen asks for the clipboard.
        val magnet = "magnet:?xt=urn:btih:" + "c".repeat(40)
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", magnet))
        val prompt = "检测到剪切板中有下载链接，是否进行解析？"
        fun openCreate() {
            // The download tab is the first clickable node with the text 下载.
            compose.onAllNodes(hasText("下载") and hasClickAction()).onFirst().performClick()
            compose.click("新建下载")
            var ticks = 0
            // The counter ends the wait after 15 checks even if the prompt never appears, which is
            // the outcome the first pass asserts.
            TestSupport.waitFor(compose) { ++ticks >= 15 || compose.shows(prompt) }
        }

        compose.click("我的")
        compose.click("识别剪贴板链接")
        // A tap toggles the flag "jq", and after the first tap it is off.
        assertFalse(Prefs.on("jq"))
        openCreate()
        assertFalse(compose.shows(prompt))

        // Leaves the create screen before going back to Mine.
        compose.click("返回")
        compose.click("我的")
        compose.click("识别剪贴板链接")
        assertTrue(Prefs.on("jq"))
        openCreate()
        assertTrue(compose.shows(prompt))
        compose.clickInDialog("解析")
        // Accepting the prompt puts the copied magnet link on screen.
        assertTrue(compose.shows(magnet))
    }

    @Test
    fun theDownloadFolderMovesAndComesBackToTheDefault() {
        val activity = TestSupport.launch()
        compose.click("我的")
        compose.click("下载位置")
        compose.clickInDialog("更改位置")
        // the system folder picker answers with a folder of the phone's storage
        val picked = shadowOf(activity).nextStartedActivityForResult
        // Builds the tree URI the system picker returns for the primary volume.
        // "primary:Movies/Mine" must map to external storage plus /Movies/Mine, as checked below.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies/Mine")
        // Answers the exact request the screen started, so its result callback runs as if the user
        // had picked the folder.
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(tree))
        TestSupport.settle(compose)
        val moved = Environment.getExternalStorageDirectory().absolutePath + "/Movies/Mine"
        assertEquals(moved, Paths.downloadDir)
        assertTrue(compose.shows(moved))

        compose.click("下载位置")
        compose.clickInDialog("恢复默认")
        assertEquals(Paths.defaultDownloadDir, Paths.downloadDir)
        assertTrue(compose.shows(Paths.defaultDownloadDir))
    }

    @Test
    fun theBatteryAndNotificationSwitchesOpenTheSystemPages() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Notifications are disabled before launch, so turning the notice on must take the
        // settings-page path.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = TestSupport.launch()
        compose.click("我的")
        compose.click("后台持续下载")
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery request names the app through a package: data URI.
        assertEquals("package:${app.packageName}", battery.dataString)
        // notifications not allowed: turning the notice on goes to the app's notification page and stores nothing
        val before = Prefs.str("tz", "")
        compose.click("下载完成通知")
        val notices = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notices.action)
        // The notification page names the app through EXTRA_APP_PACKAGE rather than a data URI.
        assertEquals(app.packageName, notices.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(before, Prefs.str("tz", ""))
    }
}

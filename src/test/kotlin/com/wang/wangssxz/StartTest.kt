/*
 * Launches MainActivity through Start.launch, as the host would, and checks what the user first
 * sees. The first test checks the application class, the activity's theme, the app name, the three
 * tab labels at the bottom and a text on each tab's screen. The second test delivers a VIEW intent
 * carrying an ed2k link and waits for the dialog that names the file in it. Every activity a test
 * starts is closed by TestSupport after the test.
 */
package com.wang.wangssxz

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.TestSupport.shows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as the host does it (Start.launch): tabs, their screens, and a link delivered by VIEW. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty rule starts no activity of its own; Start.launch builds MainActivity through
     * Robolectric and the rule then finds its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Also turns the main clock's autoAdvance back on, which waitFor switches off, before the
     * activities are destroyed.
     */
    @After
    fun close() = TestSupport.closeActivities(compose)

    private fun tab(label: String) {
        // Clicks the first node carrying the label, so it works even when more than one node
        // matches.
        compose.onAllNodes(hasText(label)).onFirst().performClick()
        // Waits ten 100 ms frames so the chosen tab's screen is composed before the caller asserts
        // on it.
        TestSupport.settle(compose)
    }

    @Test
    fun startsOnTheDownloadsTabAndEachTabShowsItsScreen() {
        val activity = Start.launch()
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is App)
        assertEquals(R.style.Theme_Ssxz, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        assertEquals("随身下载", activity.getString(R.string.app_name))
        TestSupport.settle(compose)
        val texts = TestSupport.screenTexts(compose)
        // screenTexts lists texts in tree order and the tabs come last, so the final three entries
        // are the tab labels in their order.
        assertEquals(listOf("下载", "插件", "我的"), texts.takeLast(3))
        assertTrue(compose.shows("还没有下载任务"))
        tab("插件")
        assertTrue(compose.shows("还没有安装插件"))
        tab("我的")
        assertTrue(compose.shows("已陪伴你 0 天"))
        tab("下载")
        assertTrue(compose.shows("下载中 0"))
    }

    @Test
    fun aViewIntentWithALinkReachesResolversDialog() {
        Start.launch(view = "ed2k://|file|Movie.2024.mkv|734003200|0123456789ABCDEF0123456789ABCDEF|/")
        // The dialog appears only after the link is handled, which can take longer than settle's
        // ten frames, so the test polls for up to 15 s.
        TestSupport.waitFor(compose) { compose.shows("是否开始下载“Movie.2024.mkv”？") }
        // The start button may be a text or an icon with that description, so either match counts.
        assertTrue(compose.onAllNodes(hasText("开始下载") or hasContentDescription("开始下载")).fetchSemanticsNodes().isNotEmpty())
    }
}

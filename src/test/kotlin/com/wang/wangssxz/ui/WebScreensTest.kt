/*
 * Drives MainActivity under Robolectric against a MockWebServer that plays the site, with
 * JavaScript plugins installed from one template. The login test sets cookies through
 * CookieManager, then checks Plugins' logged-in state and that resolve sees the cookie. The
 * sniffer test feeds five URLs to the page's WebViewClient. It checks which are listed and probed,
 * and that copy, play and download carry the page as referer. The clipboard test checks the
 * chooser, the single-plugin confirm, one prompt per clip, and no prompt for a host no plugin
 * lists. setUp starts the server and resets the download engine. tearDown closes activities,
 * resets the engine, deletes the plugins and stops the server.
 */
package com.wang.wangssxz.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.TestSupport.click
import com.wang.wangssxz.TestSupport.clickInDialog
import com.wang.wangssxz.TestSupport.shows
import com.wang.wangssxz.TestSupport.type
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.player.PlayerActivity
import com.wang.wangssxz.plugin.Plugins
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plugin login, the sniffer and the clipboard prompt through MainActivity. A WebView loads no page
 * here, so the tests do the page's part: set its cookies, report its requests to the screen's client.
 */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The dispatcher records each request on the server's threads while the test reads them, hence
     * a concurrent list.
     */
    private val server = MockWebServer()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Read on each use, so the plugin script and the URLs take the port of the server that setUp
     * started.
     */
    private val base get() = "http://127.0.0.1:${server.port}"
    /**
     * Never fetched, since the WebView loads nothing. It only serves as the cookie URL and the
     * expected last loaded URL.
     */
    private val loginUrl = "https://127.0.0.1/login"

    private fun script(id: String, name: String) = """
        const meta = { id: '$id', name: '$name', version: '1.0', hosts: ['127.0.0.1'], clipboard: ['127.0.0.1'],
          logins: [{ id: 'main', name: 'Site', url: '$loginUrl', required: ['sid', 'uid'], userAgent: 'SiteUA/2' }] };
        async function search(keyword, page) {
          return page > 1 ? [] : [{ title: 'Clips page', action: { url: '$base/page.html', type: 'browse' } }];
        }
        async function resolve(url) { return [{ title: '$name got ' + url.split('/').pop() + ' as ' + (auth.cookie('main') || 'guest'), action: { url: url } }]; }
    """.trimIndent()

    /**
     * inspect reads the script's metadata, and install stores the two together. runBlocking waits
     * for both suspend calls.
     */
    private fun install(id: String, name: String) = runBlocking { Plugins.install(Plugins.inspect(script(id, name)), script(id, name)) }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Only /stream?id=5 answers as media: 206, audio/mpeg, a total of 2048 in
            // Content-Range. Every other path gets a text/html body.
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return when (request.path) {
                    "/stream?id=5" -> MockResponse().setResponseCode(206).setHeader("Content-Type", "audio/mpeg")
                        .setHeader("Content-Range", "bytes 0-0/2048").setBody("x")
                    else -> MockResponse().setHeader("Content-Type", "text/html").setBody("payload")
                }
            }
        }
        server.start()
        TestSupport.resetEngine()
    }

    @After
    fun tearDown() {
        TestSupport.closeActivities(compose)
        TestSupport.resetEngine()
        // Deletes every plugin the test installed, so the next test starts from its own installs
        // only.
        Plugins.list.value.forEach { Plugins.delete(it.id) }
        server.shutdown()
    }

    private fun wait(text: String) = TestSupport.waitFor(compose) { compose.shows(text) }

    /**
     * Searches the view tree depth first for the first WebView. The !! throws when there is none,
     * which the sniffer test uses to wait for the page.
     */
    private fun webView(activity: Activity): WebView {
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    /** The sniffer's button; its label is not merged into the button's semantics here, so the label is what is looked for and tapped. */
    private fun openFound() {
        TestSupport.settle(compose)
        // The test expects 2 of the five reported URLs: the mp4, listed once despite its
        // ?start=900 variant, and the probed stream.
        val label = hasText("发现 2 个资源")
        TestSupport.waitFor(compose) { compose.onAllNodes(label, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(label, useUnmergedTree = true).performClick()
        // Waiting for the stream's URL makes sure the list has opened before callers tap its
        // buttons.
        wait("$base/stream?id=5")
    }

    @Test
    fun logsInWhenThePageSetsTheCookiesAndLogsOut() {
        install("site", "Films")
        val activity = TestSupport.launch()
        compose.click("插件")
        compose.click("账号")
        compose.clickInDialog("登录")
        wait("登录Site")
        val web = webView(activity)
        // The login screen points its WebView at the login's url and sets its userAgent below.
        assertEquals(loginUrl, shadowOf(web).lastLoadedUrl)
        assertEquals("SiteUA/2", web.settings.userAgentString)
        val plugin = Plugins.list.value.single()
        val login = plugin.logins.single()

        // one of the two required cookies: the screen stays and nothing is captured
        CookieManager.getInstance().setCookie(loginUrl, "sid=abc")
        var ticks = 0
        // No condition: it just gives the screen 25 checks to react to the partial cookie before
        // asserting nothing changed.
        TestSupport.waitFor(compose) { ++ticks >= 25 }
        assertTrue(compose.shows("登录Site"))
        assertFalse(Plugins.isLoggedIn(plugin, login))

        CookieManager.getInstance().setCookie(loginUrl, "uid=7")
        // The success toast appears once both required cookies are present.
        TestSupport.waitFor(compose) { ShadowToast.getTextOfLatestToast() == "Site登录成功" }
        wait("已登录 1/1")
        TestSupport.settle(compose)   // the way back from the login page ends
        assertTrue(Plugins.isLoggedIn(plugin, login))
        val items = runBlocking { Plugins.resolve(plugin, "$base/v/1") }
        // The title carries the stored cookie, since resolve reads auth.cookie('main'). So "uid=7"
        // in it shows the login reached the plugin.
        assertTrue(items.single().title, items.single().title.startsWith("Films got 1 as ") && "uid=7" in items.single().title)

        compose.click("账号")
        compose.clickInDialog("退出登录")
        // Logging out clears the login at once, before the dialog is closed.
        assertFalse(Plugins.isLoggedIn(plugin, login))
        compose.clickInDialog("关闭")
        wait("已登录 0/1")
        assertTrue(runBlocking { Plugins.resolve(plugin, "$base/v/1") }.single().title.endsWith(" as guest"))
    }

    @Test
    fun sniffsAPagesMediaOnceEachAndDownloadsPlaysAndCopiesIt() {
        install("site", "Films")
        val activity = TestSupport.launch()
        compose.click("插件")
        compose.type("clips")
        // Submits the typed keyword through the IME action, which runs the plugin's search.
        compose.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        wait("Clips page")
        compose.click("Clips page")
        // webView throws until the page's WebView exists, so runCatching turns it into a wait
        // condition.
        TestSupport.waitFor(compose) { runCatching { webView(activity) }.isSuccess }
        val web = webView(activity)
        val page = "$base/page.html"
        assertEquals(page, shadowOf(web).lastLoadedUrl)

        // what the page loads, as WebView reports it
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, page, null)
        // The reported title "Clips" is what the download is named after, giving "Clips 1.mp4"
        // below.
        shadowOf(web).webChromeClient.onReceivedTitle(web, "Clips")
        listOf("$base/media/clip.mp4", "$base/media/clip.mp4?start=900", "$base/app.js", "$base/stream?id=5", "$base/api/data")
            .forEach { client.shouldInterceptRequest(web, TestSupport.webRequest(it)) }
        openFound()
        // The script URL was never requested, so the sniffer dropped it without a probe.
        assertTrue(requests.none { it.path == "/app.js" })
        // the probe sent the page as referer
        assertEquals(page, requests.single { it.path == "/stream?id=5" }.getHeader("Referer"))

        assertTrue(compose.shows("MPEG · ", substring = true))   // the probed one, labelled by its content type
        compose.onAllNodes(hasContentDescription("复制链接")).onFirst().performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("$base/media/clip.mp4", clipboard.primaryClip!!.getItemAt(0).text)

        compose.onAllNodes(hasContentDescription("在线播放")).onFirst().performClick()
        val played = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, played.component!!.className)
        assertEquals("$base/media/clip.mp4", played.getStringExtra("url"))
        assertTrue(played.getStringExtra("headers")!!.contains(page.replace("/", "\\/")))

        openFound()
        compose.onAllNodes(hasContentDescription("下载")).onFirst().performClick()
        compose.clickInDialog("开始下载")
        // The download runs on the engine's own threads, so the test waits until the server has
        // seen the request.
        TestSupport.waitFor(compose) { requests.any { it.path == "/media/clip.mp4" } }
        assertEquals(page, requests.first { it.path == "/media/clip.mp4" }.getHeader("Referer"))
        // The task may still be running or may already be finished, so both lists are searched.
        assertTrue((DownloadEngine.tasks.value + DownloadEngine.completed()).any { it.name == "Clips 1.mp4" })
    }

    @Test
    fun aCopiedLinkPromptsOnceForTheMatchingPlugins() {
        install("alpha", "Alpha")
        install("beta", "Beta")
        val activity = TestSupport.launch()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        fun copyAndReturn(text: String) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text))
            // Losing and regaining window focus is what makes the activity check the clipboard
            // again.
            activity.onWindowFocusChanged(false)
            activity.onWindowFocusChanged(true)
            TestSupport.settle(compose)
        }

        copyAndReturn("look http://127.0.0.1:9/watch/9")
        wait("解析剪贴板里的链接")
        assertTrue(compose.shows("Alpha") && compose.shows("Beta"))
        compose.clickInDialog("Beta")
        compose.clickInDialog("解析")
        // resolve only builds a title from the URL and fetches nothing, so nothing needs to listen
        // on port 9.
        wait("Beta got 9 as guest")
        // the same clip again: no second prompt
        copyAndReturn("look http://127.0.0.1:9/watch/9")
        assertFalse(compose.shows("解析剪贴板里的链接"))

        // one plugin left that matches: a confirm names it
        Plugins.setEnabled("alpha", false)
        // A different link, so the once-per-clip rule does not hide this prompt.
        copyAndReturn("http://127.0.0.1:9/watch/10")
        wait("用“Beta”解析剪贴板里的链接？")
        compose.clickInDialog("解析")
        wait("Beta got 10 as guest")

        // nothing matches: nothing shows
        copyAndReturn("https://elsewhere.example/watch/11")
        // Matching by substring rules out both the chooser and the single-plugin confirm.
        assertFalse(compose.shows("解析剪贴板里的链接", substring = true))
    }
}

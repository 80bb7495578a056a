/*
 * Tests the Plugins tab, the plugin store and the plugin run screen through MainActivity against a
 * MockWebServer. The server's dispatcher serves the films script, a store index whose version is
 * read from storeVersion on each request, file bodies, and a /gate path. /gate counts its calls in
 * gateCalls and, while gate is set, blocks until the test counts the gate down. The films script
 * awaits /gate on every search, so gate lets a test hold searches in flight and gateCalls shows
 * how many have started. A one-file torrent gives the magnet item a hash that the swarm can
 * resolve.
 */
package com.wang.wangssxz.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.TestSupport.click
import com.wang.wangssxz.TestSupport.clickInDialog
import com.wang.wangssxz.TestSupport.shows
import com.wang.wangssxz.TestSupport.type
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.plugin.Plugins
import com.wang.wangssxz.ui.screens.PluginSources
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The Plugins tab, the store and the run screen, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PluginScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = MockWebServer()
    /**
     * Read by the dispatcher on every index request, so changing it makes the next refresh see a
     * new version.
     */
    private var storeVersion = "1.10"
    private lateinit var swarm: File
    private lateinit var hash: String
    /** Holds the plugin's searches until the test opens it. */
    @Volatile private var gate: CountDownLatch? = null
    /**
     * Counts requests to /gate, one for each search that reaches http.get.
     */
    private val gateCalls = AtomicInteger()

    /**
     * Uses the server's port, so it is only usable after server.start() in setUp.
     */
    private val base get() = "http://127.0.0.1:${server.port}"

    /**
     * For the keyword secret, search stops at auth.require. Otherwise it awaits /gate, returns
     * nothing past page 3, and returns 12 file items per page. Page 1 also gets a folder and a
     * magnet item put in front, so it has 14 items. detail returns one item for any folder, and
     * resolve turns a URL into one play item titled after the last path part.
     */
    private fun script(version: String = "1.10") = """
        const meta = { id: 'films', name: 'Films', version: '$version', hosts: ['127.0.0.1'], clipboard: ['127.0.0.1'],
          logins: [{ id: 'main', name: 'Site', url: 'https://127.0.0.1/login', required: ['sid'] }] };
        async function search(keyword, page) {
          if (keyword === 'secret') auth.require('main');
          await http.get('$base/gate');
          if (page > 3) return [];
          const items = [];
          for (let i = 1; i <= 12; i++) items.push({ title: keyword + ' p' + page + ' #' + i, action: { url: '$base/f/' + page + '-' + i + '.bin' } });
          if (page === 1) {
            items.unshift({ title: 'Box set', folder: true });
            items.unshift({ title: 'Magnet one', action: { url: 'magnet:?xt=urn:btih:$hash' } });
          }
          return items;
        }
        async function detail(item) { return [{ title: 'Inside ' + item.title, action: { url: '$base/f/in.bin' } }]; }
        async function resolve(url) { return [{ title: 'Resolved ' + url.split('/').pop(), action: { url: url + '.mp4', type: 'play' } }]; }
    """.trimIndent()

    @Before
    fun setUp() {
        swarm = TestSupport.swarm()
        hash = TestSupport.torrent(swarm, "Pack", listOf("a.mp4" to TestSupport.bytes(1000)), single = true).second
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/gate" -> { gateCalls.incrementAndGet(); gate?.await(15, TimeUnit.SECONDS); MockResponse() }
                "/films.js" -> MockResponse().setBody(script())
                "/store/index.json" -> MockResponse().setBody(
                    """{"name":"Test store","plugins":[{"id":"films","name":"Films","version":"$storeVersion","url":"../films.js"}]}""")
                else -> MockResponse().setBody("x")
            }
        }
        server.start()
        TestSupport.resetEngine()
    }

    @After
    fun tearDown() {
        TestSupport.closeActivities(compose)
        TestSupport.resetEngine()
        server.shutdown()
    }

    private fun wait(text: String) = TestSupport.waitFor(compose) { compose.shows(text) }

    private fun click(text: String) = compose.click(text)

    private fun clickInDialog(text: String) = compose.clickInDialog(text)

    private fun type(text: String) = compose.type(text)

    /** Types into the search field and presses the keyboard's search key. */
    private fun search(text: String) {
        type(text)
        // The first node with a set-text action is taken as the search field, and performImeAction
        // sends its keyboard action.
        compose.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
    }

    /**
     * Installs the script without the UI, through the same inspect-then-install steps as an
     * import.
     */
    private fun installDirectly() = runBlocking { Plugins.install(Plugins.inspect(script()), script()) }

    @Test
    fun importsFromAUrlThenDisablesAndDeletes() {
        TestSupport.launch()
        click("插件")
        wait("还没有安装插件")
        click("从网址导入")
        type("$base/films.js")
        clickInDialog("导入")
        // Importing shows the inspected plugin first, and 安装 confirms it.
        clickInDialog("安装")
        wait("Films")
        assertEquals(listOf("films"), Plugins.list.value.map { it.id })
        // The first toggleable node is the plugin's enable switch; clicking it turns enabled off.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        TestSupport.waitFor(compose) { !Plugins.list.value.single().enabled }
        click("删除")
        clickInDialog("删除")
        wait("还没有安装插件")
        assertTrue(Plugins.list.value.isEmpty())
    }

    @Test
    fun storeAddsASourceInstallsAndOffersAnUpdate() {
        // Removes every listed source, including any present from the start, so the store opens
        // empty.
        PluginSources.list().forEach { PluginSources.remove(it) }
        TestSupport.launch()
        click("插件")
        click("插件商店")
        wait("还没有插件源")
        click("添加插件源")
        type("$base/store/index.json")
        clickInDialog("添加")
        wait("Films 1.10")
        click("安装")
        clickInDialog("安装")
        wait("已安装")
        assertEquals("1.10", Plugins.list.value.single().version)
        // 2.0 is newer than 1.10: the versions compare part by part
        storeVersion = "2.0"
        click("刷新")
        wait("有 1 个插件可以更新")
        assertTrue(compose.shows("更新"))
    }

    @Test
    fun searchesPagesOpensFoldersAndRunsActions() {
        installDirectly()
        TestSupport.launch()
        click("插件")
        // The first search runs with gate null, so /gate answers at once.
        search("cat")
        wait("cat p1 #1")
        // submitted twice more while the first of them still runs
        gate = CountDownLatch(1)
        search("cat")
        search("cat")
        // 1 call from the first search plus the 2 just submitted gives 3, so both held searches
        // have reached /gate.
        TestSupport.waitFor(compose) { gateCalls.get() == 3 }
        gate!!.countDown()
        // After the release, the list still starts with page 1's first item.
        wait("cat p1 #1")
        val list = hasScrollAction() and hasAnyDescendant(hasText("cat p", substring = true))
        // page 1 once: 14 items, so there is no index 14 to scroll to
        assertTrue(runCatching { compose.onAllNodes(list).onFirst().performScrollToIndex(14) }.isFailure)
        // the end of the list loads page 2; a folder opened while it loads keeps its own items
        gate = CountDownLatch(1)
        // Swipes until reaching the end of the list starts page 2's search, the fourth /gate call,
        // which the new gate holds.
        TestSupport.waitFor(compose) {
            compose.onAllNodes(list).onFirst().performTouchInput { swipeUp() }
            gateCalls.get() == 4
        }
        compose.onAllNodes(list).onFirst().performScrollToIndex(0)
        // The folder is opened while page 2 is still held at /gate.
        click("Box set")
        wait("Inside Box set")
        // Page 2 is released only after the folder has opened; its items must not land in the
        // folder's list.
        gate!!.countDown()
        // No progress bar remains once loading has finished.
        TestSupport.waitFor(compose) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        assertFalse(compose.shows("cat p2 #1"))
        click("返回上一级")
        // Going up restores the root list with its page 1 items.
        wait("cat p1 #2")
        // back at the root, page 2 is there and paging goes on
        TestSupport.waitFor(compose) {
            // Swipes until paging has reached page 3's first item.
            compose.onAllNodes(list).onFirst().performTouchInput { swipeUp() }
            compose.shows("cat p3 #1")
        }
        // Page 2 arrived whole, its twelfth item included.
        assertTrue(compose.shows("cat p2 #12"))
        compose.onAllNodes(list).onFirst().performScrollToIndex(0)

        // An item with an http action offers a download, and the task is named after the item's
        // title.
        click("cat p1 #2")
        clickInDialog("开始下载")
        // a task is added (and, the file being tiny, may be done already)
        TestSupport.waitFor(compose) { (DownloadEngine.tasks.value + DownloadEngine.completed()).any { it.name == "cat p1 #2" } }

        // The magnet item is handed to the download flow rather than to a file download.
        click("Magnet one")
        // Resolver takes it: the magnet is found in the swarm and its files list opens
        wait("Pack")
    }

    @Test
    fun resolvesAPastedLinkAndOffersTheLoginForLoginRequired() {
        installDirectly()
        TestSupport.launch()
        click("新建下载")
        type("$base/watch/42")
        click("解析")
        wait("Resolved 42")

        // the same plugin searches too: switch mode on the run screen
        click("搜索")
        // secret makes search call auth.require('main'), so the screen offers the login instead of
        // results.
        search("secret")
        wait("需要登录")
        click("去登录")
        // The login screen is titled with the login's name, Site.
        wait("登录Site")
        // No error toast was shown along the way.
        assertEquals(null, ShadowToast.getTextOfLatestToast()?.takeIf { it.contains("出错") })
    }
}

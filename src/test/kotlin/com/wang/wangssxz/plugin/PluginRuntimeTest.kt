/*
 * Runs JavaScript plugins through Plugins as the app does. script() builds a plugin whose meta,
 * search, resolve and detail functions talk to a local MockWebServer, install() inspects and
 * installs it, and probe() replaces search with one that returns one item titled with the value of
 * any expression, so call() can evaluate host APIs inside the runtime. The dispatcher routes by
 * path to paged search results, an echo of method, body and User-Agent, an HTML list, and
 * redirects to an outside host or to hop. Tests cover install lifecycle, inspection errors, how
 * results map to actions, host APIs, refusals and clipboard matching.
 */
package com.wang.wangssxz.plugin

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.TestSupport
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

/** The plugin runtime through Plugins, as the app calls it, with QuickJS in the sandbox. */
@RunWith(RobolectricTestRunner::class)
class PluginRuntimeTest {
    private val server = MockWebServer()
    /**
     * Read when a request arrives, so a test can set it after the server starts; one test points
     * it at a second server.
     */
    private var hop = ""

    @Before
    fun setUp() {
        Plugins.init(ApplicationProvider.getApplicationContext<Context>())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringBefore('?')) {
                "/search" -> {
                    // Pages above 2 return an empty list, which is how page 3 comes back empty.
                    val page = request.requestUrl!!.queryParameter("page")!!.toInt()
                    MockResponse().setBody(if (page > 2) "[]" else """[{"t":"Film $page-a"},{"t":"Film $page-b"}]""")
                }
                "/echo" -> MockResponse().setBody(JSONObject().put("method", request.method)
                    .put("body", request.body.readUtf8()).put("ua", request.getHeader("User-Agent")).toString())
                "/page" -> MockResponse().setBody("<ul><li class=x><a href='/a'>A</a></li><li class=x><a href='/b'>B</a></li></ul>")
                "/away" -> MockResponse().setResponseCode(302).setHeader("Location", "https://elsewhere.example/x")
                "/hop" -> MockResponse().setResponseCode(302).setHeader("Location", hop)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * No trailing slash, so the script can append paths such as /search directly.
     */
    private val base get() = server.url("/").toString().removeSuffix("/")

    /**
     * Default id demo; extra is appended after detail. In resolve, the entry without a title is
     * dropped and the ftp one keeps its title but loses its action.
     */
    private fun script(id: String = "demo", extra: String = "") = """
        const meta = { id: '$id', name: 'Demo $id', version: '1.2', author: 'me', hosts: ['localhost', '127.0.0.1'],
          clipboard: ['localhost'], settings: [{ key: 'token', label: 'Token' }],
          logins: [{ id: 'main', name: 'Site', url: 'https://localhost/login', required: ['sid'] }] };
        async function search(keyword, page) {
          const list = JSON.parse(await http.get('$base/search?page=' + page));
          return list.map(x => ({ title: keyword + ':' + x.t, action: { url: '$base/files/' + x.t + '.mp4' } }));
        }
        async function resolve(url) {
          return [
            { title: 'folder', folder: true, subtitle: 'dir' },
            { title: 'magnet', actions: [{ url: 'magnet:?xt=urn:btih:${"a".repeat(40)}' }] },
            { title: 'watch', actions: [{ url: url, type: 'play', headers: { Referer: url } }, { url: url, type: 'browse', label: 'Open' }] },
            { title: 'file', actions: [{ url: url + '.zip', filename: 'x.zip', multiThread: false }] },
            { title: 'bad', actions: [{ url: 'ftp://x', type: 'download' }] },
            { subtitle: 'no title' },
          ];
        }
        async function detail(item) { return [{ title: item.title + '/child', action: { url: '$base/c.mp4', hls: true } }]; }
        $extra
    """.trimIndent()

    /**
     * inspect yields the PluginInfo, and install stores it together with the same source text.
     */
    private fun install(s: String = script()): PluginInfo = runBlocking {
        Plugins.inspect(s).also { Plugins.install(it, s) }
    }

    /**
     * The body is passed as the search keyword, and the single result's title is returned.
     */
    private fun call(plugin: PluginInfo, body: String): String = runBlocking {
        Plugins.search(plugin, body, 1).single().title
    }

    /** A plugin whose search returns one item titled with the value of [expr]. */
    private fun probe(expr: String): PluginInfo = install(script("probe", "") .replace(
        "async function search(keyword, page) {", "async function search(keyword, page) { return [{ title: String(await ($expr)) }];"))

    @Test
    fun installsReloadsTogglesAndDeletes() {
        val info = install()
        assertEquals("Demo demo", info.name)
        assertTrue(info.hasSearch && info.hasResolve && info.hasDetail)
        assertEquals(listOf("localhost", "127.0.0.1"), info.hosts)
        Plugins.reload()
        assertEquals(listOf("demo"), Plugins.list.value.map { it.id })
        Plugins.setEnabled("demo", false)
        assertFalse(Plugins.list.value.single().enabled)
        // A disabled plugin matches no clipboard text, even on its own host.
        assertTrue(Plugins.matchClipboard("$base/v/1").isEmpty())
        Plugins.setEnabled("demo", true)
        assertTrue(Plugins.list.value.single().enabled)
        Plugins.delete("demo")
        assertTrue(Plugins.list.value.isEmpty())
    }

    @Test
    fun aStalePluginThatFailsReinspectionIsRefreshedOnlyOnce() {
        // written by an older runtime; without meta.hosts it no longer passes inspection
        Plugins.file("old").writeText(script("old").replace("hosts: ['localhost', '127.0.0.1'],", ""))
        Plugins.metaFile("old").writeText(JSONObject().put("schema", 1).put("id", "old").put("name", "Old").toString())
        Plugins.reload()
        // After the first refresh ends, 40 checks 10 ms apart (about 400 ms) must never see a
        // second one begin.
        TestSupport.waitFor { !Plugins.refreshing }
        var passes = 0
        repeat(40) { if (Plugins.refreshing) passes++; Thread.sleep(10) }
        assertEquals(0, passes)
        // The failing plugin stays listed under its stored meta.
        assertEquals(listOf("old"), Plugins.list.value.map { it.id })
    }

    @Test
    fun inspectRejectsBadPlugins() {
        // fail throws AssertionError, not PluginException, so an accepted script escapes the catch
        // and fails the test.
        fun rejects(s: String, message: String) = runBlocking {
            try { Plugins.inspect(s); fail("accepted: $s") } catch (e: PluginException) { assertEquals(message, e.message) }
        }
        // The messages cover an invalid id, no search or resolve, no hosts, a login URL outside
        // the hosts, and no meta.
        rejects("const meta = { id: 'a/b', name: 'x', hosts: ['h'] }; function search(){}", "插件 id 无效（只能包含字母、数字、点、下划线、短横线）")
        rejects("const meta = { id: 'ok', name: 'x', hosts: ['h'] };", "插件需要实现 search 或 resolve 函数")
        rejects("const meta = { id: 'ok', name: 'x' }; function resolve(){}", "插件未声明要访问的域名（meta.hosts）")
        rejects("const meta = { id: 'ok', name: 'x', hosts: ['a.com'], logins: [{ id: 'l', name: 'L', url: 'https://b.com/' }] }; function search(){}",
            "登录项“L”的网址不在插件声明的域名范围内")
        rejects("function search(){}", "插件缺少 meta 信息")
    }

    @Test
    fun searchesPagesResolvesAndOpensFolders() = runBlocking {
        val plugin = install()
        val page1 = Plugins.search(plugin, "cat", 1)
        assertEquals(listOf("cat:Film 1-a", "cat:Film 1-b"), page1.map { it.title })
        // An action with no type comes back as a download.
        assertEquals("download", page1[0].actions.single().type)
        assertEquals(listOf("cat:Film 2-a", "cat:Film 2-b"), Plugins.search(plugin, "cat", 2).map { it.title })
        assertTrue(Plugins.search(plugin, "cat", 3).isEmpty())

        val items = Plugins.resolve(plugin, "$base/v/1")
        // The untitled entry is dropped, and the five titled ones keep their order.
        assertEquals(listOf("folder", "magnet", "watch", "file", "bad"), items.map { it.title })
        assertTrue(items[0].folder)
        assertEquals("magnet", items[1].actions.single().type)
        // Magnet and play actions get default labels; browse keeps the script's own label.
        assertEquals("解析磁力", items[1].actions.single().label)
        assertEquals(listOf("play" to "在线播放", "browse" to "Open"), items[2].actions.map { it.type to it.label })
        assertEquals(mapOf("Referer" to "$base/v/1"), items[2].actions[0].headers)
        val file = items[3].actions.single()
        assertEquals("x.zip" to false, file.filename to file.multiThread)
        // The ftp action is removed, but its item stays.
        assertTrue(items[4].actions.isEmpty())

        val children = Plugins.detail(plugin, items[0])
        assertEquals("folder/child", children.single().title)
        assertTrue(children.single().actions.single().hls)
    }

    @Test
    fun hostApiWorksInsideAPlugin() {
        // The keyword is unused, since probe's search returns before reading it.
        val echo = JSONObject(call(probe("http.post('$base/echo', 'a=1', { 'User-Agent': 'plug' })"), ""))
        assertEquals("POST", echo.getString("method"))
        assertEquals("a=1", echo.getString("body"))
        assertEquals("plug", echo.getString("ua"))
        assertEquals("200:GET", call(probe("http.request({ url: '$base/echo' }).then(r => r.status + ':' + JSON.parse(r.body).method)"), ""))
        assertEquals("A,B", call(probe("http.get('$base/page').then(h => html.select(h, 'li.x a').map(e => e.text).join(','))"), ""))
        // Checks MD5 as lowercase hex, then base64 in both directions.
        assertEquals("5d41402abc4b2a76b9719d911017c592|aGk=|hi", call(probe("[util.md5('hello'), util.base64Encode('hi'), util.base64Decode('aGk=')].join('|')"), ""))
        // storage lasts across runs (each call is a fresh QuickJS)
        assertEquals("null", call(probe("storage.get('n')"), ""))
        call(probe("(storage.set('n', 'kept'), 'set')"), "")
        assertEquals("kept", call(probe("storage.get('n')"), ""))
    }

    @Test
    fun hostApiRefusesHostsTheLoginAndErrorsAsPluginExceptions() {
        // The trailing empty string only satisfies the return type, since fail always throws.
        fun error(expr: String): String = try {
            call(probe(expr), ""); fail("no error for $expr"); ""
        } catch (e: PluginException) { e.message.orEmpty() }
        assertEquals("插件未声明访问 elsewhere.example 的权限", error("http.get('https://elsewhere.example/')"))
        // a redirect to a host outside hosts is refused too
        assertEquals("插件未声明访问 elsewhere.example 的权限", error("http.get('$base/away')"))
        // Plugins.httpRequest hands a redirect to an undeclared host back instead of following it
        MockWebServer().use { other ->
            other.enqueue(MockResponse())
            other.start(InetAddress.getByName("127.0.0.2"), 0)
            hop = other.url("/x").toString()
            // Calling httpRequest directly returns JSON text: status 302 and zero requests at the
            // other server prove the redirect was not followed.
            val r = runBlocking { Plugins.httpRequest(Plugins.list.value.single(), JSONObject().put("url", "$base/hop")) }
            assertEquals(302 to 0, JSONObject(r).getInt("status") to other.requestCount)
        }
        // Without a stored cookie, auth.require fails as LOGIN_REQUIRED: plus the login id.
        assertEquals("LOGIN_REQUIRED:main", error("auth.require('main')"))
        assertEquals("boom here", error("(() => { throw new Error('boom here') })()"))
        val plugin = Plugins.list.value.single()
        // Login cookies are kept in the plugin's storage under login. plus the login id.
        Plugins.storage(plugin).edit().putString("login.main", "sid=1").apply()
        assertEquals("sid=1", call(probe("auth.cookie('main')"), ""))
        // Only the cleared cookie checked below matters here, whatever auth.expire returns or
        // throws.
        assertNull(runCatching { call(probe("auth.expire('main')"), "") }.getOrNull())
        assertEquals("", Plugins.loginCookie(plugin, "main"))
    }

    @Test
    fun clipboardMatchesOnlyDeclaredHosts() {
        install()
        // clipboard: true matches any host, and a plugin with no clipboard entry matches none.
        install(script("any").replace("clipboard: ['localhost']", "clipboard: true"))
        install(script("none").replace("clipboard: ['localhost'], ", ""))
        // Sorted because the order of matches is not fixed.
        assertEquals(listOf("any", "demo"), Plugins.matchClipboard("look $base/v/1").map { it.id }.sorted())
        assertEquals(listOf("any"), Plugins.matchClipboard("https://other.example/v").map { it.id })
        assertTrue(Plugins.matchClipboard("no link here").isEmpty())
    }
}

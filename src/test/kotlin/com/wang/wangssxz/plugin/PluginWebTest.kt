/*
 * Exercises the plugin runtime's web.load, web.download and web.sniff calls, and the plugin-source
 * store, under Robolectric. RecordingWebView records each WebView the runtime loads a URL into.
 * run() installs a one-off plugin whose search awaits a given expression and waits until a WebView
 * is recorded. It then hands that view to a callback, which fires the page-load, download or
 * request events by hand, and waits for the search to complete. The recorded list is a shared
 * companion-object list, so setUp clears it before each test, and run() expects exactly one
 * WebView to be opened.
 */
package com.wang.wangssxz.plugin

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.ui.screens.PluginSources
import com.wang.wangssxz.ui.screens.loadSource
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Remembers the WebViews the runtime opens, so the test can play the page's part. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Robolectric routes WebView.loadUrl calls that carry headers to this shadow method, and the
     * recorded view is the one the test later drives.
     */
    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>?) {
        // Calling super keeps the base shadow's bookkeeping, so lastLoadedUrl and
        // lastAdditionalHttpHeaders still reflect this load for the assertions.
        super.loadUrl(url, headers)
        // The view is recorded after the load, so by the time run() sees the list non-empty, the
        // URL and headers are already stored.
        opened += this
    }

    /**
     * The real WebView behind this shadow; WebViewClient callbacks take the view itself, not the
     * shadow.
     */
    val view: WebView get() = realView as WebView

    companion object {
        /**
         * Shared by every instance and every test; setUp empties it so that single() in run() sees
         * only the current test's view.
         */
        val opened = mutableListOf<RecordingWebView>()
    }
}

/**
 * web.load / web.download / web.sniff inside a plugin. Robolectric's WebView loads no page, so
 * the test drives the WebView's own client and listener the way a page load would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
@OptIn(DelicateCoroutinesApi::class)
class PluginWebTest {

    @Before
    fun setUp() {
        // Plugins needs the application context before inspect, install or search are called.
        Plugins.init(ApplicationProvider.getApplicationContext<Context>())
        RecordingWebView.opened.clear()
    }

    /** Runs a plugin whose search returns one item titled with [expr], while [page] plays the page. */
    private fun run(expr: String, page: (RecordingWebView) -> Unit): String {
        // A minimal plugin whose meta declares site.example as its only host. Its search ignores
        // keyword and page and returns one item titled with the awaited expression turned into a
        // string, so whatever the web call resolves to comes back as that title.
        val script = """
            const meta = { id: 'web', name: 'Web', hosts: ['site.example'] };
            async function search(k, p) { return [{ title: String(await ($expr)) }]; }
        """.trimIndent()
        // Inspection turns the script into a plugin descriptor, and installing it lets
        // Plugins.search run it.
        val plugin = runBlocking { Plugins.inspect(script) }.also { Plugins.install(it, script) }
        // The search runs on Dispatchers.Default, not on the test thread, because the web call
        // inside it only finishes after the test thread drives the page in page(). single() also
        // requires exactly one returned item.
        val result = GlobalScope.async(Dispatchers.Default) { Plugins.search(plugin, "", 1).single().title }
        // Waits for the runtime to open its WebView; otherwise single() in the next line would
        // fail on an empty list.
        TestSupport.waitFor { RecordingWebView.opened.isNotEmpty() }
        page(RecordingWebView.opened.single())
        // The job completes once the web call has resolved or failed, so the await below does not
        // block.
        TestSupport.waitFor { result.isCompleted }
        // await rethrows any failure from the search, so a rejected web call fails the test here.
        return runBlocking { result.await() }
    }

    @Test
    fun loadRunsTheScriptWhenThePageFinishes() {
        // The callback checks the load, then plays a finished page. onPageFinished makes the
        // runtime evaluate the script option, and the value handed back through its callback
        // becomes the result.
        val html = run("web.load('https://site.example/list', { script: 'document.title', headers: { Referer: 'https://site.example/' } })") { web ->
            assertEquals("https://site.example/list", web.lastLoadedUrl)
            // The headers option reaches the WebView as additional HTTP headers on the load.
            assertEquals("https://site.example/", web.lastAdditionalHttpHeaders["Referer"])
            // The runtime's own client is taken from the view, so the test calls exactly what a
            // real page load would call.
            val client = web.webViewClient
            // navigation to an undeclared host is cancelled
            assertTrue(client.shouldOverrideUrlLoading(web.view, TestSupport.webRequest("https://ads.example/x", mainFrame = true)))
            // The script option is only evaluated after onPageFinished, as the next assertion
            // checks.
            client.onPageFinished(web.view, "https://site.example/list")
            assertEquals("document.title", web.lastEvaluatedJavascript)
            // evaluateJavascript results arrive JSON-encoded, so the quotes are part of the value.
            // The plain title asserted below shows that the runtime decodes it.
            web.lastEvaluatedJavascriptCallback.onReceiveValue("\"Film list\"")
        }
        assertEquals("Film list", html)
        // Once the value has been delivered, the WebView has been destroyed.
        assertTrue(RecordingWebView.opened.single().wasDestroyCalled())
    }

    @Test
    fun downloadCapturesTheDownloadWithItsCookie() {
        // The cookie is set for the download URL on cdn.site.example, not for the loaded page, and
        // the test expects it in the result's cookie field.
        CookieManager.getInstance().setCookie("https://cdn.site.example/f.zip", "k=v")
        // onDownloadStart reports the url, user agent, content disposition, mime type and a length
        // of 42. The plugin stringifies the result so that its fields can be read as JSON.
        val info = JSONObject(run("web.download('https://site.example/get').then(JSON.stringify)") { web ->
            web.downloadListener.onDownloadStart("https://cdn.site.example/f.zip", "UA", "attachment; filename=f.zip", "application/zip", 42)
        })
        assertEquals("https://cdn.site.example/f.zip", info.getString("url"))
        assertEquals(42, info.getLong("contentLength"))
        assertEquals("k=v", info.getString("cookie"))
    }

    @Test
    fun downloadWithoutARefererStillLoadsThePage() {
        // Calls webDownload directly with a null second argument and a 5_000 timeout, to show that
        // a page still opens without a referer.
        val result = GlobalScope.async(Dispatchers.Default) { webDownload("https://site.example/get", null, 5_000) }
        // Also stops waiting if the call completes early; in that case single() on the empty list
        // fails at once.
        TestSupport.waitFor { RecordingWebView.opened.isNotEmpty() || result.isCompleted }
        RecordingWebView.opened.single().downloadListener.onDownloadStart("https://cdn.site.example/f.zip", "UA", "attachment; filename=f.zip", "application/zip", 42)
        TestSupport.waitFor { result.isCompleted }
        // The filename comes from the content disposition "attachment; filename=f.zip".
        assertEquals("f.zip", JSONObject(runBlocking { result.await() }).getString("filename"))
    }

    @Test
    fun sniffReturnsTheFirstMediaRequest() {
        // Three requests are intercepted in order: a script, an HLS playlist and an MP4.
        val media = JSONObject(run("web.sniff('https://site.example/watch').then(JSON.stringify)") { web ->
            val client = web.webViewClient
            // A non-media request gets null from shouldInterceptRequest, so the WebView loads it
            // normally.
            assertEquals(null, client.shouldInterceptRequest(web.view, TestSupport.webRequest("https://site.example/app.js")))
            client.shouldInterceptRequest(web.view, TestSupport.webRequest("https://v.site.example/hls/index.m3u8?t=1"))
            client.shouldInterceptRequest(web.view, TestSupport.webRequest("https://v.site.example/b.mp4"))
        })
        // The first media request is the result, with its query string kept; the later b.mp4 does
        // not replace it.
        assertEquals("https://v.site.example/hls/index.m3u8?t=1", media.getString("url"))
        assertEquals("m3u8", media.getString("type"))
    }

    @Test
    fun storeSourcesListAndLoad() {
        // One source is listed before any has been added.
        assertEquals(1, PluginSources.list().size)
        val server = MockWebServer()
        // Three responses are queued, one for each loadSource call. The first is an object with a
        // name and three entries, of which only a, with an id and a non-empty url, is kept: b has
        // no id and c has an empty url.
        server.enqueue(MockResponse().setBody("""{"name":"Mine","plugins":[
            {"id":"a","name":"A","version":"1.10","url":"plugins/a.js"},
            {"name":"no id","url":"b.js"},{"id":"c","url":""}]}"""))
        // A bare JSON array is accepted as a source as well.
        server.enqueue(MockResponse().setBody("""[{"id":"d","url":"https://x.example/d.js"}]"""))
        // An unparseable body makes the third loadSource report the format error.
        server.enqueue(MockResponse().setBody("not json"))
        val url = server.url("/repo/index.json").toString()
        PluginSources.add(url)
        // Adding the same URL twice lists it once, so the count goes from 1 to 2, not 3.
        PluginSources.add(url)
        assertEquals(2, PluginSources.list().size)
        runBlocking {
            val mine = loadSource(url)
            assertEquals("Mine", mine.name)
            assertEquals(listOf("a"), mine.plugins.map { it.id })
            // The relative url plugins/a.js is resolved against /repo/index.json, giving
            // /repo/plugins/a.js on the server.
            assertEquals(server.url("/repo/plugins/a.js").toString(), mine.plugins[0].url)
            // The version is kept as the text 1.10.
            assertEquals("1.10", mine.plugins[0].version)
            assertEquals(listOf("d"), loadSource(url).plugins.map { it.id })
            assertEquals("插件源格式不正确", loadSource(url).error)
            server.shutdown()
            // With the server shut down the request cannot connect, so the error is the connection
            // message rather than the format one.
            assertEquals("无法连接插件源", loadSource(url).error)
        }
        // Removing the URL takes it out of the list that add put it in.
        PluginSources.remove(url)
        assertFalse(url in PluginSources.list())
    }
}

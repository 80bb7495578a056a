package com.wang.wangssxz.ui.screens

import android.graphics.Bitmap
import android.os.Handler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

/** Sniffer WebViewClient: restricts navigation to http(s), records pages
 * left without a user gesture, resets per-page state on new pages, and
 * sniffs media from sub-resource GET requests. */
internal class SnifferWebViewClient(
    private val redirectPages: MutableSet<String>,
    private val found: SnapshotStateList<Sniffed>,
    private val seen: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val probes: AtomicInteger,
    private val pageUrlState: MutableState<String>,
    private val address: MutableState<String>,
    private val canGoBack: MutableState<Boolean>,
    private val userAgent: String?,
    private val main: Handler,
    private val pageTitleState: MutableState<String>,
    private val pool: ExecutorService,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
        // Block every navigation that is not http/https.
        val scheme = req.url.scheme ?: ""
        // Returning true tells WebView the load is handled here, so non-http(s) schemes are
        // silently dropped.
        if (scheme != "http" && scheme != "https") return true
        // Remember the current page when a main-frame navigation happens
        // without a user gesture or as a redirect.
        if (
            req.isForMainFrame &&
            (!req.hasGesture() || req.isRedirect)
        ) {
            // v.url is the page being left, not the target; the set ignores repeats.
            v.url?.let { redirectPages.add(it) }
        }
        // False lets WebView load the http(s) URL itself.
        return false
    }
    override fun onPageStarted(v: WebView, url: String, fav: Bitmap?) {
        // A different page (ignoring the fragment) resets the per-page
        // sniff state.
        val samePage = url.substringBefore('#') == pageUrlState.value.substringBefore('#')
        // "a.html#x" and "a.html#y" count as one page, so in-page anchor jumps keep the sniffed
        // list.
        if (!samePage) {
            found.clear()
            seen.clear()
            probes.set(0)
        }
        // Both are updated even on the same page, so fragment changes still show in the address.
        address.value = url
        pageUrlState.value = url
    }
    override fun doUpdateVisitedHistory(v: WebView, url: String, isReload: Boolean) {
        address.value = url
        pageUrlState.value = url
        // Read here because history has just changed, so canGoBack reflects the new entry.
        canGoBack.value = v.canGoBack()
    }
    /**
     * WebView calls this off the UI thread, so shared state here is concurrent or handed to main.
     */
    override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
        val url = req.url.toString()
        // Only sniff sub-resource http(s) GET requests, each URL once.
        if (req.isForMainFrame || (!url.startsWith("http://") && !url.startsWith("https://"))) return null
        if (req.method != "GET") return null
        // The set is cleared on each new page, so each URL is sniffed once per page.
        if (!seen.add("req:$url")) return null

        // Sub-resource Referer: prefer the request's own header, fall back
        // to the current page URL when the header is missing.
        val referer = req.requestHeaders
            ?.entries
            ?.firstOrNull { it.key.equals("Referer", ignoreCase = true) }
            ?.value
            ?: pageUrlState.value

        val ext = extOf(url)
        when {
            ext in MEDIA_EXT -> addSniffed(seen, main, found, pageTitleState, url, ext, "", 0L, referer)
            ext in STATIC_EXT -> { /* static resource — skip probe */ }
            else -> probeSniffed(probes, pool, seen, main, found, pageTitleState, url, referer, userAgent!!)
        }
        // Always null: WebView fetches every request normally and sniffing never alters responses.
        return null
    }
}

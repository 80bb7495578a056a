/*
 * Runs an in-app WebView browser that collects media URLs found while pages load and lists them in
 * a bottom sheet with download, play and copy actions. Candidate URLs reach the shared list
 * through addSniffed, which removes duplicates with a concurrent key set and posts each new entry
 * to the main thread. probeSniffed checks URLs without a known media extension by sending a
 * one-byte Range request on a three-thread pool, up to MAX_PROBES attempts. The screen shares its
 * state objects (key set, found list, title, quota, handler, pool) with the WebView client, and a
 * coroutine polls the page DOM every 2.5 seconds for URLs missed elsewhere. On dispose the pool is
 * shut down and the WebView destroyed.
 */
package com.wang.wangssxz.ui.screens

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.wang.wangssxz.core.Format
import com.wang.wangssxz.core.Http
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.Resolver
import com.wang.wangssxz.ui.UiHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import okhttp3.Request
import org.json.JSONArray

// ===== 网页资源嗅探 =====
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SnifferScreen() {
    val ui = LocalUi.current
    val focus = LocalFocusManager.current
    // Read once because remember has no keys, so a later change to ui.snifferUrl does not reload
    // the page; a null value becomes an empty start address.
    val initial = remember { ui.snifferUrl.orEmpty() }
    // The same state object backs the text field and is handed to SnifferWebViewClient, so both
    // the user and the client can change the shown address.
    val address = remember { mutableStateOf(initial) }
    var urlText by address
    // Starts at the initial address; the DOM poll below reads it as the Referer for entries it
    // adds or probes.
    val pageUrlState = remember { mutableStateOf(initial) }
    val pageUrl by pageUrlState
    val pageTitleState = remember { mutableStateOf("") }
    val pageTitle by pageTitleState
    val progressState = remember { mutableFloatStateOf(0f) }
    val progress by progressState
    val canGoBack = remember { mutableStateOf(false) }
    var panelOpen by remember { mutableStateOf(false) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    // 网页全屏（视频原生播放器）：持有自定义 view，返回键优先把它退掉
    val customViewState = remember { mutableStateOf<View?>(null) }
    val customView by customViewState
    val customCallbackState = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val customCallback by customCallbackState
    // 重定向中转页，返回时跳过
    val redirects = remember { mutableSetOf<String>() }
    val found = remember { mutableStateListOf<Sniffed>() }
    // Concurrent because pool threads, the JavaScript callback and the client all add to it. The
    // "dom:" and "media:" prefixes keep URLs seen by the poll apart from accepted resources.
    val queued = remember { ConcurrentHashMap.newKeySet<String>() }
    // Counts every probe requested during this screen's life; probeSniffed compares the count with
    // MAX_PROBES.
    val probeQuota = remember { AtomicInteger(0) }
    // Background probes post list changes through this handler, so the snapshot list is only
    // changed on the main thread.
    val main = remember { Handler(Looper.getMainLooper()) }
    // Three threads cap how many probe requests run at once; extra tasks wait in the pool's queue.
    val pool = remember { Executors.newFixedThreadPool(3) }
    // shutdownNow drops queued probes and interrupts running ones, so no probe keeps working after
    // the screen is gone.
    DisposableEffect(Unit) { onDispose { pool.shutdownNow(); webView?.destroy() } }

    fun go(raw: String) {
        var target = raw.trim()
        if (target.isEmpty()) return
        if (!Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(target)) target = "https://$target"
        focus.clearFocus()
        webView?.loadUrl(target)
    }

    // Binds addSniffed to this screen's shared state so the DOM poll can call it with only the
    // entry fields.
    fun add(url: String, label: String, contentType: String, size: Long, referer: String) =
        addSniffed(queued, main, found, pageTitleState, url, label, contentType, size, referer)

    /** 非常见后缀时用内容类型探测一次（带配额上限） */
    fun probe(url: String, referer: String, ua: String) =
        probeSniffed(probeQuota, pool, queued, main, found, pageTitleState, url, referer, ua)

    // Back press order: leave web fullscreen first, then close the panel, then step back through
    // web history, and leave the screen last.
    BackHandler(enabled = true) {
        when {
            customView != null -> customCallback?.onCustomViewHidden()
            panelOpen -> panelOpen = false
            else -> {
                val wv = webView
                if (wv == null) { ui.back() }
                else {
                    // Walks back from the current entry and skips redirect pages and entries with
                    // the current URL. For history [A, R, B] at index 2 with R a redirect, index 1
                    // is skipped and index 0 is chosen, so goBackOrForward(-2) is called. If no
                    // usable entry is found, target becomes -1 and the screen is left.
                    val history = wv.copyBackForwardList()
                    val cur = history.currentIndex
                    var target = cur - 1
                    while (target >= 0) {
                        val u = history.getItemAtIndex(target)?.url.orEmpty()
                        if (u !in redirects && u != history.getItemAtIndex(cur)?.url) break
                        target--
                    }
                    if (target < 0) ui.back() else wv.goBackOrForward(target - cur)
                }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
        ) {
            // 地址栏
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { ui.back() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) }
                OutlinedTextField(
                    value = urlText, onValueChange = { urlText = it },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go
                    ),
                    keyboardActions = KeyboardActions(onGo = { go(urlText) }),
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                    shape = RoundedCornerShape(24.dp)
                )
                IconButton(onClick = { webView?.reload() }) { Icon(Icons.Rounded.Refresh, "刷新") }
            }
            // The bar shows only mid-load: 0.5 shows it, while 0 (not started) and 1 (finished)
            // hide it.
            if (progress in 0.01f..0.99f) {
                LinearProgressIndicator(
                    progress = { progress }, modifier = Modifier.fillMaxWidth()
                )
            }
            // The factory runs once per view creation. It configures the WebView and stores it in
            // state, which starts the DOM poll.
            AndroidView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        settings.run {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            builtInZoomControls = true
                            displayZoomControls = false
                        }
                        val cm = CookieManager.getInstance()
                        // Third-party cookies are accepted so that CookieManager holds them for
                        // the Cookie headers that the probes and SniffedRow read back by URL.
                        cm.setAcceptThirdPartyCookies(this, true)
                        // The default user agent is captured once here and given to the client;
                        // the DOM poll reads the live setting instead.
                        val ua = settings.userAgentString
                        webViewClient = SnifferWebViewClient(
                            redirects, found, queued, probeQuota, pageUrlState, address, canGoBack,
                            ua, main, pageTitleState, pool,
                        )
                        webChromeClient = SnifferChromeClient(progressState, pageTitleState, customViewState, customCallbackState)
                        webView = this
                        // The initial address is loaded as given, without the https prefix that
                        // go() would add.
                        if (initial.isNotEmpty()) loadUrl(initial)
                    }
                }
            )
        }
        // DOM 轮询补漏：每 2.5 秒扫描页面里 <video>/<audio>/<source> 的实际 URL；
        // 已知媒体后缀直接收录，其余探测一下
        LaunchedEffect(webView) {
            // The effect is keyed on webView, so it does nothing until the factory assigns it and
            // restarts if the instance changes.
            val wv = webView ?: return@LaunchedEffect
            // Returns currentSrc or src of every video, audio and source element, keeping only
            // values that begin with "http", so blob: and data: sources are dropped.
            val js = "(function(){var o=[];document.querySelectorAll('video,audio,source').forEach(function(e){var s=e.currentSrc||e.src;if(s&&s.indexOf('http')===0)o.push(s);});return o;})()"
            delay(2500)
            while (true) {
                // evaluateJavascript delivers the result JSON-encoded; anything JSONArray cannot
                // parse is ignored until the next tick.
                wv.evaluateJavascript(js) { raw ->
                    runCatching { JSONArray(raw) }.getOrNull()?.let { arr ->
                        for (k in 0 until arr.length()) {
                            val u = arr.optString(k)
                            // The "dom:" key makes each URL handled once per screen, even though
                            // every 2.5-second tick returns it again.
                            if (!queued.add("dom:$u")) continue
                            val e = extOf(u)
                            // A known extension is added directly, with the extension as label and
                            // size unknown (0). Anything else is probed, with the current page as
                            // Referer.
                            if (e in MEDIA_EXT) add(u, e, "", 0L, pageUrl)
                            else probe(u, pageUrl, wv.settings.userAgentString)
                        }
                    }
                }
                // The loop has no exit of its own; it stops when delay is cancelled because the
                // effect's key changes or the composable leaves.
                delay(2500)
            }
        }
        // The button is hidden while a fullscreen video view covers the screen.
        if (found.isNotEmpty() && customView == null) {
            ExtendedFloatingActionButton(
                onClick = { panelOpen = true },
                icon = { Icon(Icons.Rounded.PlaylistPlay, null) },
                text = { Text("发现 ${found.size} 个资源") },
                modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(20.dp)
            )
        }
        // 网页全屏视频：把 WebView 给的自定义 view 铺满叠加层
        customView?.let { v ->
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
                FrameLayout(ctx).apply { addView(v) }
            })
        }
    }

    if (panelOpen) {
        ModalBottomSheet(onDismissRequest = { panelOpen = false }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Row(
                    Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("嗅探到的资源", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Clearing removes only the "media:" keys, so the same resources can be added
                    // again later. The "dom:" keys stay, so the DOM poll will not resubmit URLs it
                    // has already seen.
                    IconButton(onClick = {
                        found.clear(); queued.retainAll { !it.startsWith("media:") }; panelOpen = false
                    }) { Icon(Icons.Rounded.DeleteSweep, "清空") }
                }
                HorizontalDivider()
                LazyColumn {
                    // A copy is taken before listing. Keys combine position and URL, because two
                    // entries can share a URL when their dedup keys differ (for example by
                    // fragment).
                    val snapshot = found.toList()
                    itemsIndexed(snapshot, key = { index, sniffed -> index.toString() + "-" + sniffed.url }) { index, sniffed ->
                        // 同一前端页的所有条目用同一页面标题 + 序号区分
                        SniffedRow(ui, sniffed, index, pageTitle) { panelOpen = false }
                    }
                }
            }
        }
    }
}

internal fun addSniffed(
    queued: MutableSet<String>, main: Handler, found: SnapshotStateList<Sniffed>, pageTitle: MutableState<String>,
    url: String, label: String, contentType: String, size: Long, referer: String,
) {
    val key = url.substringBefore('#').let { if (label == "m4s" || label == "mp4") it.substringBefore('?') else it }
    if (!queued.add("media:$key")) return
    main.post { found.add(Sniffed(url, label, contentType, size, referer, pageTitle.value)) }
}

/** 非常见后缀时用内容类型探测一次（带配额上限） */
internal fun probeSniffed(
    probeQuota: AtomicInteger, pool: ExecutorService, queued: MutableSet<String>, main: Handler,
    found: SnapshotStateList<Sniffed>, pageTitle: MutableState<String>, url: String, referer: String, ua: String,
) {
    // The counter goes up before the check, so calls past the limit also count; from call 151 on,
    // probeSniffed returns at once.
    if (probeQuota.incrementAndGet() > MAX_PROBES) return // 最多探测 N 个
    pool.execute {
        runCatching {
            // Asking for bytes 0-0 makes a server that honours ranges send the headers plus a
            // single byte instead of the whole file.
            val req = Request.Builder().url(url).header("Range", "bytes=0-0").header("User-Agent", ua)
            if (referer.isNotEmpty()) req.header("Referer", referer)
            // The WebView's cookies for this URL are attached so the request carries the same
            // session as the page.
            CookieManager.getInstance().getCookie(url)?.let { req.header("Cookie", it) }
            Http.client.newCall(req.build()).execute().use { resp ->
                val type = resp.header("Content-Type").orEmpty().lowercase()
                // Only responses under 400 whose lowercased Content-Type starts with a media
                // prefix are accepted; network errors and bad URLs are swallowed by runCatching.
                if (resp.code < 400 && MEDIA_TYPES.any { type.startsWith(it) }) {
                    // Size comes from the total in Content-Range ("bytes 0-0/12345" gives 12345).
                    // If that is missing or not a number, Content-Length is used only for a 200
                    // response, because a 206 reply's length is just the one byte; otherwise size
                    // is 0.
                    val size = resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                        ?: resp.header("Content-Length")?.toLongOrNull()
                            ?.takeIf { resp.code == 200 } ?: 0L
                    // Probed entries get an empty label and keep the lowercased content type in
                    // its place.
                    addSniffed(queued, main, found, pageTitle, url, "", type, size, referer)
                }
            }
        }
    }
}

private const val MAX_PROBES = 150

/** 静态资源后缀（不探测） */
internal val STATIC_EXT = setOf(
    "js", "mjs", "css", "png", "jpg", "jpeg", "gif", "webp", "avif", "svg", "ico", "bmp",
    "woff", "woff2", "ttf", "otf", "eot", "html", "htm", "json", "xml", "txt", "map", "wasm"
)

/** 按扩展名直接收录的媒体后缀 */
internal val MEDIA_EXT = setOf(
    "flv", "hlv", "f4v", "mp4", "mp3", "wma", "wav", "m4a", "webm", "ogg", "ogv", "acc",
    "mov", "mkv", "m4s", "m3u8", "m3u", "mpeg", "avi", "wmv", "asf", "movie", "divx",
    "mpeg4", "vid", "aac",
    "mpd", "weba", "opus"   // DASH 清单 / WebM 音频
)

internal val AUDIO_EXTS = setOf("mp3", "wma", "wav", "m4a", "ogg", "acc", "aac", "weba", "opus")

/** 按内容类型识别媒体 */
private val MEDIA_TYPES = listOf(
    "audio/", "video/", "application/ogg",
    "application/vnd.apple.mpegurl", "application/x-mpegurl",
    "application/mpegurl", "application/octet-stream-m3u8",
    "application/dash+xml",   // .mpd DASH 清单
    "application/m4s"         // fMP4 分片
)

internal fun extOf(url: String): String {
    val name = url.substringBefore('#').substringBefore('?').substringAfterLast('/')
    if ('.' !in name) return ""
    return name.substringAfterLast('.').lowercase().take(8)
}

private fun hostOf(url: String) = url.substringAfter("://").substringBefore('/').substringBefore('?')

/**
 * Replaces runs of the characters \ / : * ? " < > | and line breaks with a space, collapses
 * whitespace, trims and keeps 60 characters: "A: B/C" becomes "A B C".
 */
private fun safeTitle(raw: String): String =
    raw.replace(Regex("[\\\\/:*?\"<>|\\r\\n]+"), " ").replace(Regex("\\s+"), " ").trim().take(60)

/**
 * Title fallback chain: the title captured with the entry, then the page's current title, then the
 * Referer host, then a fixed default. The 1-based position is appended, so entries from one page
 * become "Title 1", "Title 2".
 */
@Composable
internal fun SniffedRow(ui: UiHost, sniffed: Sniffed, index: Int, rawTitle: String, onDone: () -> Unit) {
    // 同一页面每条资源的网页标题相同，末尾用"网页标题 + 序号"区分
    val displayTitle = safeTitle(sniffed.pageTitle.ifEmpty { rawTitle }).ifEmpty { hostOf(sniffed.referer).ifEmpty { "网页视频" } }
    val name = "$displayTitle ${index + 1}"
    // Built on every composition, so the Cookie header reflects the cookie store at that moment;
    // the Referer is the page the entry was found on.
    val headers = buildMap {
        put("Referer", sniffed.referer)
        CookieManager.getInstance().getCookie(sniffed.url)?.let { put("Cookie", it) }
    }
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (sniffed.isAudio) Icons.Rounded.MusicNote else Icons.Rounded.Videocam, null,
                    Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    sniffed.label.uppercase() + (if (sniffed.size > 0) " · ${Format.size(sniffed.size)}" else "") +
                            " · ${hostOf(sniffed.url)}",
                    style = MaterialTheme.typography.labelLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                sniffed.url, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp)
            )
            Row {
                IconButton(onClick = {
                    if (sniffed.isDash) {
                        ui.toast("DASH（mpd）格式暂不支持下载，可以复制链接用其他工具处理", true)
                        return@IconButton
                    }
                    val ext = when {
                        sniffed.isHls -> "ts"
                        sniffed.ext.isNotEmpty() -> sniffed.ext
                        sniffed.isAudio -> "mp3"
                        else -> "mp4"
                    }
                    val fullName = "$name.$ext"
                    val fetch = {
                        val warn = DownloadEngine.startHttp(
                            sniffed.url, fullName, headers, hls = sniffed.isHls
                        )
                        if (warn != null) ui.toast(warn)
                        ui.toast("已添加到下载")
                        onDone()
                    }
                    Resolver.askDownload(ui, fullName, fetch)
                }) { Icon(Icons.Rounded.Download, "下载") }
                // The panel is closed before playback starts; audio and other media go to separate
                // players, both given the same headers.
                IconButton(onClick = {
                    onDone()
                    if (sniffed.isAudio) ui.playAudioUrl(name, sniffed.url, headers)
                    else ui.playInternal(name, sniffed.url, headers)
                }) { Icon(Icons.Rounded.PlayArrow, "在线播放") }
                // Copies the raw URL only; the Referer and cookie headers that playback and
                // download use are not included.
                IconButton(onClick = {
                    ui.copy(sniffed.url, "链接"); ui.toast("已复制链接")
                }) { Icon(Icons.Rounded.ContentCopy, "复制链接") }
            }
        }
    }
}

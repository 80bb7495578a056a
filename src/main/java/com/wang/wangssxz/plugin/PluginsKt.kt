package com.wang.wangssxz.plugin

import android.webkit.WebView
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

fun hostMatches(pattern: String, host: String): Boolean {
    // Without '*', match the host itself or any subdomain: "a.com" matches "x.a.com" but not
    // "xa.com".
    if (!pattern.contains('*')) return host == pattern || host.endsWith(".$pattern")
    val re = pattern.split('*')
        .joinToString("[a-z0-9-]*") { Regex.escape(it) }
    // '*' matches only [a-z0-9-], so it never crosses a dot. Any number of leading labels is
    // allowed. Hosts must be lowercase to match.
    return Regex("^(?:[a-z0-9-]+\\.)*$re$").matches(host)
}

// 离屏 WebView 巡页：执行页面 JS、静音播放、扫 video/audio/source 真实地址，
// 同时由 WebViewClient 被动收集请求。
internal suspend fun sniffMedia(userAgent: String, url: String, timeout: Long): String {
    val wv = WebView(Plugins.app)
    // 与 WebViewClient 共享的线程安全表
    val collected = Collections.synchronizedMap(LinkedHashMap<String, String>())   // url -> referer
    var title = ""
    var pageUrl = url
    var deadline = 0L
    val deep = "(function(){try{var out=[];document.querySelectorAll('video,audio,source').forEach(function(e){" +
        "try{if(e.tagName!=='SOURCE'){e.muted=true;var p=e.play&&e.play();if(p&&p.catch)p.catch(function(){});}}catch(x){}" +
        "var s=e.currentSrc||e.src;if(s)out.push(s);});" +
        "return JSON.stringify({title:document.title||'',page:location.href,list:out});" +
        "}catch(e){return '';}})()"
    try {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.mediaPlaybackRequiresUserGesture = false
        if (userAgent.isNotEmpty()) wv.settings.userAgentString = userAgent
        val ua = wv.settings.userAgentString
        wv.webViewClient = SniffWebViewClient(collected)
        wv.layout(0, 0, 1080, 1920)     // 离屏给个尺寸
        wv.loadUrl(url)
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < timeout) {
            delay(700)
            val raw = suspendCancellableCoroutine<String> { c ->
                wv.evaluateJavascript(deep, RawValueCallback(c))
            }
            val obj = runCatching {
                // The callback yields a JSON-encoded string. Wrapping it in [] decodes it, and any
                // parse failure skips this tick.
                JSONObject(JSONArray("[$raw]").optString(0))
            }.getOrNull()
            if (obj != null) {
                obj.optString("title").takeIf { it.isNotEmpty() }?.let { title = it }
                obj.optString("page").takeIf { it.isNotEmpty() }?.let { pageUrl = it }
                obj.optJSONArray("list")?.let { a ->
                    for (i in 0 until a.length()) recordMedia(collected, a.optString(i), pageUrl)
                }
            }
            if (collected.isNotEmpty()) {
                // The clock starts at the first hit, so sniffing stops about 4s later, or at
                // timeout if that comes first.
                if (deadline == 0L) deadline = System.currentTimeMillis()
                if (System.currentTimeMillis() - deadline > 4000) break   // 出结果后再等 4s
            }
        }
        // 汇总 DOM 扫描与被动拦截收集到的地址
        val media = JSONArray()
        // Iterating a synchronizedMap needs its lock; the client may still be writing.
        synchronized(collected) {
            collected.forEach { (u, ref) ->
                val type = Plugins.mediaType(u) ?: ""
                media.put(
                    JSONObject().put("url", u).put("type", type)
                        .put("referer", ref.ifEmpty { pageUrl }).put("userAgent", ua)
                )
            }
        }
        return JSONObject().put("title", title).put("url", pageUrl).put("media", media).toString()
    } finally {
        // Runs on cancellation too. runCatching keeps a teardown failure from replacing the
        // result.
        runCatching { wv.stopLoading(); wv.loadUrl("about:blank"); wv.destroy() }
    }
}

internal fun recordMedia(map: MutableMap<String, String>, s: String?, referer: String?) {
    if (s == null || (!s.startsWith("http://") && !s.startsWith("https://"))) return
    if (Plugins.mediaType(s) == null) return
    if (map.size >= 60) return       // 最多记录 60 条
    // The first referer recorded for a URL is kept.
    map.putIfAbsent(s, referer ?: "")
}

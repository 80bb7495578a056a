/*
 * Loads a URL in an offscreen WebView, then every 500 ms evaluates a caller-supplied JavaScript
 * expression until it yields a non-empty string or the timeout elapses. evaluate turns
 * evaluateJavascript into a suspend call, and the finally block tears the WebView down on every
 * exit.
 */
package com.wang.wangssxz.plugin

import android.webkit.CookieManager
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

private suspend fun CoroutineScope.webLoad(
    userAgent: String,
    url: String,
    script: String,
    timeout: Long,
    options: JSONObject,
    plugin: PluginInfo
): String {
    val wv = WebView(Plugins.app)
    try {
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            if (userAgent.isNotEmpty()) userAgentString = userAgent
            mediaPlaybackRequiresUserGesture = true
        }
        wv.webViewClient = WebLoadClient(plugin)
        // The WebView is never attached to a parent, so it is sized by hand.
        wv.layout(0, 0, 1080, 1920)
        wv.loadUrl(url)
        // Null becomes '', non-strings are JSON-stringified, and a thrown error yields ''.
        val expr = "(function(){try{var r=($script);return r==null?'':(typeof r==='string'?r:JSON.stringify(r));}catch(e){return '';}})()"
        var result = ""
        val t0 = System.currentTimeMillis()
        while (System.currentTimeMillis() - t0 < timeout) {
            delay(500)
            val raw = evaluate(wv, expr)
            // evaluateJavascript returns a JSON-encoded value; unwrap it via a one-element array
            val value = runCatching { JSONArray("[$raw]").optString(0) }.getOrDefault("")
            if (value.isNotEmpty() && value != "null") {
                result = value
                break
            }
        }
        // A timeout of 0 or less skips the loop and always throws.
        if (result.isEmpty()) throw PluginException("页面加载超时，未取到内容")
        if (options.optBoolean("withCookie")) {
            val cm = CookieManager.getInstance()
            val cookie = cm.getCookie(wv.url ?: url) ?: ""
            // With withCookie set, the output becomes JSON holding the result and the page's
            // cookie.
            result = JSONObject().put("result", result).put("cookie", cookie).toString()
        }
        return result
    } finally {
        // Cleanup errors are swallowed so they never mask the outcome.
        runCatching { wv.stopLoading(); wv.loadUrl("about:blank"); wv.destroy() }
    }
}

private suspend fun evaluate(wv: WebView, expr: String): String =
    suspendCancellableCoroutine { cont -> wv.evaluateJavascript(expr, RawValueCallback(cont)) }

/*
 * Runs one HTTP request that a plugin describes as a JSON object. It checks the host, builds an
 * OkHttp request with the given headers and body, and follows redirects itself so it can check the
 * host again on each hop. It returns the status, the final URL, the headers with lowercase names
 * and the decoded body as one JSON string.
 */
package com.wang.wangssxz.plugin

import com.wang.wangssxz.core.Http
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 发一次 HTTP 请求（插件的 http.request 经宿主回调到这里）。
 *
 * 请求前校验域名；最多自动跟随 5 次重定向，每一跳都重新校验域名。
 * 响应 body 按响应 charset 解码，缺省为 UTF-8。
 * 返回包含 status、url、headers、body 的 JSON 字符串。
 */
internal suspend fun performHttpRequest(o: JSONObject, plugin: PluginInfo): String {
    val rawUrl = o.optString("url")
    Plugins.checkHost(plugin, rawUrl)

    // The method defaults to GET and is uppercased, so "post" is sent as POST.
    val method = o.optString("method", "GET").uppercase()
    val rb = Request.Builder().url(rawUrl)

    var contentTypeHeader: String? = null
    var hasUa = false
    o.optJSONObject("headers")?.let { hs ->
        for (k in hs.keys()) {
            val v = hs.optString(k)
            if (k.equals("Content-Type", ignoreCase = true)) contentTypeHeader = v
            if (k.equals("User-Agent", ignoreCase = true)) hasUa = true
            // A header that OkHttp rejects as an invalid name or value is silently dropped instead
            // of failing the request.
            runCatching { rb.header(k, v) }
        }
    }
    // 没有 UA 时补一个默认值。
    if (!hasUa) {
        rb.header(
            "User-Agent",
            Http.MOBILE_UA,
        )
    }

    val body = if (o.isNull("body")) null else o.opt("body")?.toString()
    if (method != "GET" && method != "HEAD") {
        // Without an explicit Content-Type, a body starting with "{" after leading whitespace is
        // sent as JSON, and anything else as form data. A missing body becomes an empty one.
        val ct = contentTypeHeader
            ?: if (body != null && body.trimStart().startsWith("{")) "application/json"
            else "application/x-www-form-urlencoded"
        rb.method(method, (body ?: "").toRequestBody(ct.toMediaTypeOrNull()))
    } else {
        // GET and HEAD carry no body, so any body given for them is ignored.
        rb.method(method, null)
    }

    var cur = rb.build()
    var hops = 0
    val client = Http.client.newBuilder()
        .followRedirects(false) // 自己逐跳处理，重新校验域名
        .followSslRedirects(false)
        .build()
    var resp: Response
    while (true) {
        resp = client.newCall(cur).execute()
        val location = resp.header("Location")
        // The loop follows at most 5 redirects; after that the next redirect response is returned
        // as it is. Setting followRedirects to false returns the first response.
        if (!resp.isRedirect || location == null || hops >= 5 ||
            !o.optBoolean("followRedirects", true)
        ) break // 不是重定向 / 到底 / 不允许 → 使用当前响应
        val next = cur.url.resolve(location)?.toString()
        resp.close()
        if (next == null) throw PluginException("无效的跳转地址")
        Plugins.checkHost(plugin, next) // 跳转目标也要校验域名
        // Each followed hop is sent as a bodiless GET, even when the first request was a POST.
        cur = cur.newBuilder().url(next).method("GET", null).build()
        hops++
    }

    val rawBody: String = resp.use { r ->
        val b = r.body ?: return@use ""
        val src = b.source()
        // 读原始字节并按响应 charset 自行解码。
        src.request(8_388_608L) // 最多缓冲 8MiB
        val bytes: okio.Buffer = src.buffer
        val cs = b.contentType()?.charset() ?: Charsets.UTF_8
        String(bytes.snapshot().toByteArray(), cs)
    }

    val respHeaders = JSONObject().apply {
        // When a header repeats, only its last value is kept.
        for (name in resp.headers.names()) put(name.lowercase(), resp.header(name))
    }
    val out = JSONObject()
        .put("status", resp.code)
        .put("url", resp.request.url.toString())
        .put("headers", respHeaders)
        .put("body", rawBody)
    return out.toString()
}

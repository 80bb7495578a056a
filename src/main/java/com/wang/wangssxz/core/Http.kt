/*
 * Shares one lazily created OkHttpClient with a 15 s connect timeout and a 20 s read timeout. The
 * suspend get runs its blocking call on Dispatchers.IO, so callers can use it from the main
 * thread, and it returns the response body as text.
 */
package com.wang.wangssxz.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/** 统一 HTTP 客户端，附带移动端 UA 常量。 */
object Http {
    const val MOBILE_UA =
        "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.132 Mobile Safari/537.36"

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** GET 文本，userAgent 为空时不设置 User-Agent 头。 */
    suspend fun get(url: String, userAgent: String? = null): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).apply {
            if (!userAgent.isNullOrEmpty()) header("User-Agent", userAgent)
        }.build()
        // use closes the response even when the status check throws. A non-2xx status becomes an
        // IOException that carries the code, and a null body gives an empty string.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            resp.body?.string() ?: ""
        }
    }
}

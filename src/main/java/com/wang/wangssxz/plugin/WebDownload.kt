/*
 * Loads a page in an off-screen WebView on the main thread and waits for the page to start a
 * download. The download listener completes a shared deferred with the download details, and
 * awaitDownload suspends on that deferred under the timeout. The finally block stops and destroys
 * the WebView whether a download was caught, the wait timed out or the coroutine was cancelled.
 */
package com.wang.wangssxz.plugin

import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// 用不显示的 WebView 打开页面，等页面触发下载，返回下载信息（url、userAgent、cookie、文件名、大小）的 JSON 文本；超时则抛 PluginException。
internal suspend fun webDownload(url: String, referer: String?, timeout: Long): String {
    return withContext(Dispatchers.Main) {
        val web = WebView(Plugins.app)
        // Only the first download completes it; later calls to complete are ignored.
        val found = CompletableDeferred<JSONObject>()
        try {
            web.settings.javaScriptEnabled = true
            web.settings.domStorageEnabled = true
            web.webViewClient = WebDownloadClient()
            web.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, contentLength ->
                found.complete(JSONObject()
                    .put("url", downloadUrl)
                    .put("userAgent", userAgent ?: "")
                    .put("cookie", CookieManager.getInstance().getCookie(downloadUrl) ?: "")
                    .put("filename", URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype))
                    .put("size", contentLength))
            }
            // 未挂到界面上的 WebView 没有尺寸，给一个固定视口让页面完成布局。
            web.layout(0, 0, 1080, 1920)
            // 有 referer 时带上 Referer 头。
            if (!referer.isNullOrEmpty()) web.loadUrl(url, mapOf("Referer" to referer))
            else web.loadUrl(url)
            // The timeout is in milliseconds, and a null result from withTimeoutOrNull means no
            // download arrived in time.
            withTimeoutOrNull(timeout) { awaitDownload(found) }?.toString()
                ?: throw PluginException("没有取到下载地址，可能需要人工验证或链接已失效")
        } finally {
            try {
                web.stopLoading()
                web.loadUrl("about:blank")
                web.destroy()
            } catch (e: Throwable) {
                // 销毁收尾，失败无所谓。
            }
        }
    }
}

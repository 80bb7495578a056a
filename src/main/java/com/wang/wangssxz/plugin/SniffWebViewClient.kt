/*
 * Blocks navigation to any non-http(s) scheme and passes each request's URL and Referer header to
 * recordMedia along with the found map.
 */
package com.wang.wangssxz.plugin

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class SniffWebViewClient(private val found: MutableMap<String, String>) : WebViewClient() {
    // 防跳转（协议）
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
        request.url.scheme != "http" && request.url.scheme != "https"

    // 记录每个请求的 URL 和 Referer
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // The header name is matched case-insensitively, and the referer is null when it is
        // absent.
        val referer = request.requestHeaders?.entries?.firstOrNull { it.key.equals("Referer", true) }?.value
        recordMedia(found, request.url.toString(), referer)
        // Returning null lets the WebView load normally.
        return null
    }
}

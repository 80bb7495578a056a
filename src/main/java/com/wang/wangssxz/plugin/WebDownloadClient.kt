/*
 * Returning true cancels a navigation, so only http and https links load, and a missing scheme is
 * blocked too.
 */
package com.wang.wangssxz.plugin

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// 只让 http/https 的跳转在 WebView 里加载，其它 scheme 的跳转一律拦下。
internal class WebDownloadClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean = request.url.scheme != "http" && request.url.scheme != "https"
}

/*
 * Returning true stops the WebView from loading a request, so only URLs that Plugins.allowed
 * accepts for this plugin are opened.
 */
package com.wang.wangssxz.plugin

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// 只管导航：插件不允许的地址不在 WebView 里打开。
internal class WebLoadClient(private val plugin: PluginInfo) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !Plugins.allowed(plugin, request.url.toString())
}

package com.wang.wangssxz.ui.screens

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Sniffer WebChromeClient: publishes progress, title and fullscreen video. */
internal class SnifferChromeClient(
    private val progressDelegate: MutableFloatState,
    private val pageTitleDelegate: MutableState<String>,
    private val fullscreenDelegate: MutableState<View?>,
    private val fullscreenCallbackDelegate: MutableState<WebChromeClient.CustomViewCallback?>,
) : WebChromeClient() {
    override fun onProgressChanged(v: WebView, progress: Int) {
        // WebView reports 0..100; e.g. 45 becomes 0.45f.
        progressDelegate.floatValue = progress / 100f
    }
    override fun onReceivedTitle(v: WebView, title: String?) {
        // A null title becomes "", so the state never holds null.
        pageTitleDelegate.value = title.orEmpty()
    }
    override fun onShowCustomView(v: View, cb: WebChromeClient.CustomViewCallback) {
        // View and callback are set together; the callback lets the host leave fullscreen.
        fullscreenDelegate.value = v; fullscreenCallbackDelegate.value = cb
    }
    override fun onHideCustomView() {
        // Both are cleared together so neither outlives the other.
        fullscreenDelegate.value = null; fullscreenCallbackDelegate.value = null
    }
}

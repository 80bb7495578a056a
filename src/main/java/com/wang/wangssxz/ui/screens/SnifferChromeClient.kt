/*
 * Forwards WebView chrome events into Compose state that the screen reads: load progress, page
 * title, and the custom view and callback shown while content is fullscreen.
 */
package com.wang.wangssxz.ui.screens

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Sniffer WebChromeClient: publishes progress, title and fullscreen video. */
internal class SnifferChromeClient(
    private val progressState: MutableFloatState,
    private val pageTitleState: MutableState<String>,
    private val fullscreenState: MutableState<View?>,
    private val fullscreenCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
) : WebChromeClient() {
    override fun onProgressChanged(v: WebView, progress: Int) {
        // Progress arrives as 0 to 100, so dividing maps 50 to 0.5f.
        progressState.floatValue = progress / 100f
    }
    override fun onReceivedTitle(v: WebView, title: String?) {
        pageTitleState.value = title.orEmpty()
    }
    override fun onShowCustomView(v: View, cb: WebChromeClient.CustomViewCallback) {
        fullscreenState.value = v; fullscreenCallbackState.value = cb
    }
    override fun onHideCustomView() {
        // Clearing both together keeps the view and its callback paired when fullscreen ends.
        fullscreenState.value = null; fullscreenCallbackState.value = null
    }
}

/*
 * On dispose, interrupts the worker pool, then, if a WebView is held, stops its loading, loads a
 * blank page and destroys it.
 */
package com.wang.wangssxz.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

/** Stops the worker pool and tears down the WebView on dispose. */
internal class WebViewDisposer(
    private val pool: ExecutorService,
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // shutdownNow interrupts running tasks and drops queued ones.
        pool.shutdownNow()
        webView.value?.apply {
            stopLoading()
            loadUrl("about:blank")
            destroy()
        }
    }
}

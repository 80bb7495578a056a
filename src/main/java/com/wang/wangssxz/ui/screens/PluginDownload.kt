/*
 * Downloads a plugin body from a URL, clears the loading indicator, then imports or shows a
 * failure toast.
 */
package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.core.Http
import com.wang.wangssxz.ui.UiHost

suspend fun downloadAndImportPlugin(ui: UiHost, url: String) {
    runCatching { Http.get(url) }.also { ui.hideLoading() }
        .onSuccess { body -> importPlugin(ui, body) }
        .onFailure { ui.toast("下载失败，请检查网址") }
}

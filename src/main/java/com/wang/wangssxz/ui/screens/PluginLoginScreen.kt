/*
 * Shows a plugin's web login page in a WebView and goes back to the previous screen once the
 * plugin reports a captured login. PluginLoginScreen finds the plugin and login entry from the
 * host's login arguments and builds one remembered WebView whose clients feed progress and
 * back-history state into Compose. A one-second polling loop and the "完成" button both call
 * Plugins.captureLogin, and either success goes through finishPluginLogin, which is guarded by the
 * finished flag. The WebView is stopped and destroyed when the screen leaves composition.
 */
package com.wang.wangssxz.ui.screens

import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.wang.wangssxz.plugin.PluginLogin
import com.wang.wangssxz.plugin.Plugins
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.components.AppTopBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun PluginLoginScreen() {
    val host = LocalUi.current
    // Read once at first composition, so later changes to host.loginArgs are not seen; first is
    // matched against the plugin id and second against the login id.
    val loginArgs = remember { host.loginArgs }
    val plugin = remember { Plugins.list.value.firstOrNull { it.id == loginArgs?.first } }
    val login = remember { plugin?.logins?.firstOrNull { it.id == loginArgs?.second } }
    // If either lookup fails, navigation back runs from an effect rather than during composition,
    // and the early return keeps the WebView and polling below from being created.
    if (plugin == null || login == null) {
        LaunchedEffect(Unit) { host.back() }
        return
    }
    var progress by remember { mutableIntStateOf(0) }
    var canBack by remember { mutableStateOf(false) }
    var finished by remember { mutableStateOf(false) }
    // Remembered so the same page, history and cookies survive recomposition; the clients write
    // straight into the state variables above.
    val web = remember {
        WebView(host.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            // An empty userAgent keeps the WebView's default string.
            if (login.userAgent.isNotEmpty()) settings.userAgentString = login.userAgent
            // Lets login flows that set cookies from other domains keep them in this view.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    progress = newProgress
                }
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Returning true cancels the load, so only http and https URLs open inside the
                    // view; other schemes, or a URL with no scheme, are dropped.
                    return request.url.scheme != "http" && request.url.scheme != "https"
                }

                override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                    // Refreshed on every history change, so BackHandler steps back through the
                    // page only when there is history; otherwise system back leaves the screen.
                    canBack = view.canGoBack()
                }
            }
            loadUrl(login.url)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            web.stopLoading()
            web.destroy()
        }
    }
    BackHandler(enabled = canBack) { web.goBack() }
    // Poll once per second until the plugin reports a captured login.
    LaunchedEffect(Unit) {
        // Ends when finished is set or when the coroutine is cancelled as the screen leaves; the
        // first check runs after the first 1000 ms delay.
        while (isActive && !finished) {
            delay(1000)
            val ok = Plugins.captureLogin(plugin, login)
            if (ok) finishPluginLogin(host, login, finished) { finished = it }
        }
    }
    Scaffold(topBar = {
        AppTopBar(
            title = "登录" + login.name,
            onBack = { host.back() },
            actions = {
                IconButton(onClick = { web.reload() }) { Icon(Icons.Outlined.Refresh, "重新加载") }
                TextButton(onClick = {
                    if (Plugins.captureLogin(plugin, login)) finishPluginLogin(host, login, finished) { finished = it }
                    else host.toast("还没有检测到登录，请先在网页里完成登录")
                }) { Text("完成") }
            }
        )
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Text(
                    "请在下方网页里登录你自己的" + login.name + "账号，登录成功后会自动返回。",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Box(Modifier.fillMaxWidth().height(2.dp)) {
                // The box keeps its 2 dp height even when the bar is hidden at 100, so the WebView
                // below does not shift.
                if (progress < 100) {
                    // For example, progress 45 maps to 0.45.
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxSize())
                }
            }
            AndroidView(factory = { web }, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * finished is the caller's current value, passed by value; setFinished is how the Compose state is
 * actually written.
 */
private fun finishPluginLogin(host: UiHost, login: PluginLogin, finished: Boolean, setFinished: (Boolean) -> Unit) {
    if (finished) return
    setFinished(true)
    // Writes the captured cookies to persistent storage before back() removes the screen and its
    // WebView is destroyed.
    CookieManager.getInstance().flush()
    host.toast(login.name + "登录成功")
    host.back()
}

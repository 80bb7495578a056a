/*
 * Hosts the whole Compose UI in one activity. onCreate builds a UiHost and shares it through
 * LocalUi, registers activity-result launchers for the player and for permissions, and declares a
 * NavHost of screen routes. Lifecycle callbacks write Compose state that LaunchedEffects react to:
 * regaining window focus bumps focusTick to check the clipboard, and incoming intents wait in
 * pendingIntent until handleIntent consumes them once. Storage access is rechecked in onCreate and
 * onResume, and the download engine starts only when access is granted. A real finish pauses
 * downloads and stops the download service.
 */
package com.wang.wangssxz

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.core.Updater
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.download.DownloadService
import com.wang.wangssxz.plugin.Plugins
import com.wang.wangssxz.ui.DialogSpec
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.Resolver
import com.wang.wangssxz.ui.Routes
import com.wang.wangssxz.ui.StoragePermission
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.UiHostDialogs
import com.wang.wangssxz.ui.screens.AppearanceScreen
import com.wang.wangssxz.ui.screens.AudioScreen
import com.wang.wangssxz.ui.screens.CreateScreen
import com.wang.wangssxz.ui.screens.FavoritesScreen
import com.wang.wangssxz.ui.screens.FilesScreen
import com.wang.wangssxz.ui.screens.HistoryScreen
import com.wang.wangssxz.ui.screens.HomeState
import com.wang.wangssxz.ui.screens.ImageScreen
import com.wang.wangssxz.ui.screens.MainScreen
import com.wang.wangssxz.ui.screens.PluginLoginScreen
import com.wang.wangssxz.ui.screens.PluginScreen
import com.wang.wangssxz.ui.screens.PluginStoreScreen
import com.wang.wangssxz.ui.screens.SnifferScreen
import com.wang.wangssxz.ui.screens.openTorrentUri
import com.wang.wangssxz.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so MainScreen recomposes when refreshStorage finds that the permission
     * changed. Only this class can write it.
     */
    var storageGranted by mutableStateOf(false); private set
    /**
     * Intent waiting to be handled. Setting it to a non-null value re-keys the LaunchedEffect
     * below, which clears it before handling, so each intent is processed once.
     */
    private var pendingIntent by mutableStateOf<Intent?>(null)

    /** 强制更新中：不再弹剪贴板解析 */
    private var forceUpdate = false
    /**
     * 窗口每次重新获得焦点 +1，触发 LaunchedEffect 里的 [checkClipboard]
     */
    var focusTick by mutableStateOf(0); private set
    private var uiHost: UiHost? = null

    companion object {
        const val EXTRA_OPEN = "open"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 防截屏录屏
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // 保持屏幕常亮
        if (Prefs.on("pcl")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The launching intent takes the same pendingIntent path as onNewIntent, so both are
        // handled only after composition has a UiHost.
        pendingIntent = intent
        // Checked before setContent so the first composition already sees the right storageGranted
        // value.
        refreshStorage()
        setContent {
            AppTheme {
                val nav = rememberNavController()
                val scope = rememberCoroutineScope()
                // remember keeps one UiHost for this composition, so toasts, dialogs and
                // navigation all go through the same instance.
                val ui = remember { UiHost(this, nav, scope).also { uiHost = it } }
                // 播放器关闭后执行一次 onPlayerClosed 回调
                ui.playerLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) {
                    // The callback is cleared before it runs, so a later player result cannot fire
                    // it twice. A callback that sets a new onPlayerClosed is also not wiped out
                    // afterwards.
                    val onClosed = ui.onPlayerClosed
                    ui.onPlayerClosed = null
                    onClosed?.invoke()
                }

                // 存储权限申请（Android 11 以下）
                val permLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) {
                    // Storage is rechecked with the new result. The toast reports success only if
                    // every requested permission came back true.
                    refreshStorage()
                    ui.toast(if (it.values.all { v -> v }) "权限已授予" else "权限未授予，可能影响正常使用", true)
                }
                // 通知权限（Android 13+）
                val notifLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { _ -> /* 不管拒绝还是同意，都不阻塞 */ }
                // 注册给 Screens 用
                StoragePermission.request = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On Android 11 and up the user confirms and is then sent to the all-files
                        // settings screen. If Paths' intent fails to start, the generic settings
                        // action is tried, and a second failure is silently dropped.
                        ui.confirm("下载的文件保存在手机存储的 ssxz 文件夹，需要授予“所有文件访问权限”才能解析和下载。",
                            "需要存储权限", "去授权") {
                            runCatching { startActivity(Paths.allFilesAccessIntent(this)) }
                                .onFailure {
                                    runCatching {
                                        startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                                    }
                                }
                        }
                    } else {
                        // Below Android 11 the runtime read/write permissions are requested, and
                        // the result lands in permLauncher's callback.
                        permLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE))
                    }
                }
                LaunchedEffect(Unit) {
                    // 启动时申请通知权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                LaunchedEffect(Unit) {
                    // 启动检查更新：有新版本才弹
                    val info = Updater.check() ?: return@LaunchedEffect
                    // Recorded so that checkClipboard stays silent while an update is being
                    // forced.
                    forceUpdate = info.force
                    // A forced update has no negative button and can't be cancelled, so the
                    // positive button is the only way out, and it finishes the activity.
                    ui.show(DialogSpec(
                        title = "发现新版本" + if (info.versionName.isNotBlank()) " ${info.versionName}" else "",
                        message = info.message,
                        positive = "立即更新",
                        negative = if (info.force) null else "以后再说",
                        cancelable = !info.force,
                        onPositive = {
                            if (info.url.isBlank() || !ui.openUrl(info.url)) {
                                // Shown when the URL is blank or openUrl reports failure. In the
                                // forced case the activity still finishes afterwards.
                                ui.toast("无法打开下载地址")
                            }
                            if (info.force) finish()   // 强制更新：点完退出，不留在旧版本
                        },
                    ))
                }
                // 重新获得焦点后检查剪贴板
                LaunchedEffect(focusTick) { if (focusTick > 0) checkClipboard(ui) }
                LaunchedEffect(pendingIntent) {
                    val pending = pendingIntent ?: return@LaunchedEffect
                    // Cleared before handling, so recomposition or a repeated key doesn't process
                    // the same intent again.
                    pendingIntent = null
                    handleIntent(ui, pending)
                }
                CompositionLocalProvider(LocalUi provides ui) {
                    Surface(Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background) {
                        // Both slides are offset by a sixth of the width. On a 1080 px wide
                        // screen, a new page starts 180 px right of its final spot.
                        NavHost(nav, startDestination = Routes.MAIN,
                            enterTransition = { slideInHorizontally { it / 6 } + fadeIn() },
                            exitTransition = { fadeOut() },
                            popEnterTransition = { fadeIn() },
                            popExitTransition = { slideOutHorizontally { it / 6 } + fadeOut() },
                        ) {
                            // Only MainScreen receives storageGranted directly; the other routes
                            // take no arguments here.
                            composable(Routes.MAIN) { MainScreen(storageGranted) }
                            composable(Routes.CREATE) { CreateScreen() }
                            composable(Routes.FILES) { FilesScreen() }
                            composable(Routes.IMAGE) { ImageScreen() }
                            composable(Routes.HISTORY) { HistoryScreen() }
                            composable(Routes.FAVORITES) { FavoritesScreen() }
                            composable(Routes.APPEARANCE) { AppearanceScreen() }
                            composable(Routes.PLUGIN) { PluginScreen() }
                            composable(Routes.PLUGIN_LOGIN) { PluginLoginScreen() }
                            composable(Routes.PLUGIN_STORE) { PluginStoreScreen() }
                            composable(Routes.AUDIO) { AudioScreen() }
                            composable(Routes.SNIFFER) { SnifferScreen() }
                        }
                    }
                    // Composed after the Surface but within the same LocalUi scope, using the same
                    // UiHost as the screens.
                    UiHostDialogs(ui)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from the settings screen lands here, so a permission granted there is picked
        // up without a restart.
        refreshStorage()
    }

    /** 每次窗口重新获得焦点时+1（切回 App），让 LaunchedEffect 触发读剪贴板 */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) focusTick++
    }

    /**
     * 切回 App 时检查剪贴板里有没有插件能解析的链接，有就弹窗询问用哪个插件解析。
     * 同一内容按 hashCode 去重，只弹一次。
     */
    private fun checkClipboard(ui: UiHost) {
        if (forceUpdate) return
        val clip = ui.clipboardText()?.trim() ?: ""
        // Empty clips and clips over 4000 characters are skipped before any hashing or plugin
        // matching.
        if (clip.isEmpty() || clip.length > 4000) return
        val hash = clip.hashCode().toString()
        // Only the last seen hash is stored. Copying A, then B, then A again prompts for A a
        // second time.
        if (Prefs.str("plugin_clip_seen", "") == hash) return
        val matched = Plugins.matchClipboard(clip)
        if (matched.isEmpty()) return
        // 已有弹窗/加载中 → 不打扰（避免叠加）
        if (ui.dialog != null || ui.loading != null) return
        // The hash is saved only after the busy check. A clip that was skipped because a dialog
        // was open can therefore still prompt on a later focus.
        Prefs.sp.edit().putString("plugin_clip_seen", hash).apply()
        // The preview collapses runs of whitespace to one space and caps the text at 80 characters
        // plus an ellipsis. A 100-character link shows its first 80 characters, then "…".
        val preview = clip.replace(Regex("\\s+"), " ")
            .let { if (it.length > 80) it.take(80) + "…" else it }
        // One match gets a yes/no confirm. Several matches get a list whose picked index maps back
        // into matched. In both cases the full clip, not the preview, is what gets resolved.
        if (matched.size == 1) {
            ui.confirm(preview,
                "用“${matched[0].name}”解析剪贴板里的链接？", "解析") {
                ui.openPluginResolve(matched[0].id, clip)
            }
        } else {
            ui.show(DialogSpec(
                title = "解析剪贴板里的链接",
                message = preview,
                positive = "解析",
                negative = "取消",
                items = matched.map { it.name },   // 用户选中回调 DialogSpec.onItem
                onItem = { idx -> ui.openPluginResolve(matched[idx].id, clip) },
            ))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent. Assigning pendingIntent re-keys the
        // LaunchedEffect so that it handles the intent.
        setIntent(intent)
        pendingIntent = intent
    }

    override fun onDestroy() {
        // 真正退出（非配置变更）时暂停下载 + 停掉下载服务
        if (isFinishing) {
            DownloadEngine.pauseAll()
            DownloadService.stop(this)
        }
        // Drops the lambda that captures this activity, its launchers and its UiHost, so
        // StoragePermission no longer holds them.
        StoragePermission.request = null
        super.onDestroy()
    }

    private fun refreshStorage() {
        storageGranted = Paths.hasStorage(this)
        if (storageGranted) {
            // Directories and the engine are touched only when access is granted. Start failures
            // are swallowed, and since this runs on every resume, start can be called repeatedly.
            Paths.ensureDirs()
            runCatching { DownloadEngine.start() }
        }
    }

    /** 处理通知跳转、分享文本、磁力/迅雷/ed2k 链接和打开的种子文件 */
    private fun handleIntent(ui: UiHost, intent: Intent) {
        // 点通知“下载完成” → 回到主页并打开下载列表（清掉其他页面）
        if (intent.getStringExtra(EXTRA_OPEN) == "completed") {
            // With inclusive false, MAIN stays and every page above it is removed. showDownloads
            // is incremented rather than set, so each notification tap changes its value.
            ui.nav.popBackStack(Routes.MAIN, false)
            HomeState.downloadsPage = 1
            HomeState.showDownloads++
            return
        }
        if (intent.action == Intent.ACTION_SEND) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
            if (text.isNotEmpty()) {
                // 标记已见，避免切回前台时再弹一次剪贴板确认
                Prefs.sp.edit().putString(
                    "plugin_clip_seen", text.hashCode().toString()).apply()
                Resolver.resolve(ui, text)
            }
            return
        }
        val data = intent.data ?: return
        val s = data.toString()
        when {
            // Only magnet URIs beginning with "magnet:?xt" match. Thunder and ed2k match any URI
            // that starts with those letters. Other schemes such as http fall through and are
            // ignored.
            s.startsWith("magnet:?xt") || s.startsWith("thunder") || s.startsWith("ed2k") ->
                Resolver.resolve(ui, s)
            // Content and file URIs are treated as torrent files. Any other data is ignored.
            data.scheme == "content" || data.scheme == "file" -> openTorrentUri(ui, data)
        }
    }
}

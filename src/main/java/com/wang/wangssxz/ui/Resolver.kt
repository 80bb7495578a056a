/*
 * Turns entered text into a download task. resolve trims the input and offers matching plugins
 * first. Otherwise builtin pulls out the first protocol link, checks storage access and hands off
 * to parse, which picks a handler by scheme. Magnet links are resolved through XL while a
 * coroutine polls their status and stops after a timeout. Http, ed2k and non-magnet thunder links
 * go through a confirm dialog before DownloadEngine gets the task, and then onAdded runs.
 */
package com.wang.wangssxz.ui

import android.util.Base64
import android.webkit.URLUtil
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.download.XL
import com.wang.wangssxz.plugin.Plugins
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 链接解析入口：识别链接 → 匹配插件。
 *
 * 命中已安装的插件时交给插件解析；零命中才走内置处理器。
 */
object Resolver {

    /**
     * Each poll adds 1000, and the timeout fires once ticked exceeds 10000. So the check at ticked
     * 11000, about 11 seconds in, ends the wait.
     */
    private const val TIMEOUT_MS = 10_000

    /**
     * 统一入口。[fromPlugin] 为 true 时跳过插件匹配，直接走内置处理器。
     * [onAdded] 任务添加完成后回调。
     */
    fun resolve(ui: UiHost, link: String?, fromPlugin: Boolean = false, onAdded: () -> Unit = {}) {
        // Null becomes empty, so null and whitespace-only input both reach the toast.
        val raw = link?.trim().orEmpty()
        if (raw.isEmpty()) {
            ui.toast("请输入链接.....", true); return
        }
        if (fromPlugin) {
            builtin(ui, raw, onAdded); return
        }
        // This returns true whenever any plugin matches, even when only the dialog is shown. In
        // that case builtin runs only if the user picks the direct-download item.
        if (routeToPlugin(ui, raw) { builtin(ui, raw, onAdded) }) return
        builtin(ui, raw, onAdded)
    }

    // ── 命中插件：据 clipboardAny 分流 ───────────────────────────
    private fun routeToPlugin(ui: UiHost, text: String, fallback: () -> Unit): Boolean {
        val all = Plugins.matchClipboard(text)
        if (all.isEmpty()) return false
        // 只有一个专用插件匹配时直接交给它；否则弹出选择框
        val specific = all.filter { !it.clipboardAny }
        if (specific.size == 1) {
            ui.openPluginResolve(specific[0].id, text); return true
        }
        val plugins = specific.ifEmpty { all }
        val hasHttp = text.matches(Regex("https?://\\S+"))
        val opts = plugins.map { "用“${it.name}”解析" } + if (hasHttp) listOf("直接下载（不使用插件）") else emptyList()
        val msg = text.replace(Regex("\\s+"), " ").let {
            if (it.length > 80) it.take(80) + "…" else it
        }
        ui.show(
            DialogSpec(
                title = "选择处理方式",
                message = msg,
                positive = "确定",
                negative = "取消",
                items = opts,
                onItem = { i ->
                    when {
                        // Any index past the plugin list can only be the appended direct-download
                        // item.
                        i < plugins.size -> ui.openPluginResolve(plugins[i].id, text)
                        else -> fallback()
                    }
                },
            )
        )
        return true
    }

    // ── 内置处理器（需存储权限）:迅雷 > magnet > ed2k > http ───────────────
    private fun builtin(ui: UiHost, input: String, onAdded: () -> Unit) {
        // 若整段文本不以协议开头，用正则抽出首个协议链接作为后续解析的链接
        var raw = input
        // For example, "copy magnet:?xt=abc" becomes "magnet:?xt=abc". With no match the input is
        // kept unchanged.
        if (!Regex("^(magnet:|thunder://|ed2k://|https?://)").containsMatchIn(raw)) {
            Regex("(magnet:\\?xt=\\S+|thunder://\\S+|ed2k://\\S+|https?://\\S+)")
                .find(input)?.let { raw = it.value }
        }
        // After asking for permission the link is dropped, so the user must resolve it again.
        if (!Paths.hasStorage(ui.context)) {
            ui.toast("请授予读写权限，否则无法解析下载", true)
            StoragePermission.request?.invoke()
            return
        }
        parse(ui, raw, onAdded)
    }

    private fun parse(ui: UiHost, raw: String, onAdded: () -> Unit) {
        DownloadEngine.start()
        Paths.ensureDirs()
        // All whitespace is removed, so a link split across lines is joined back together.
        val link = raw.replace(Regex("\\s"), "")

        // Thunder is checked first because its decoded payload may hold a magnet. A decode failure
        // yields an empty string and falls through to direct.
        if (link.contains("thunder://")) {
            val decoded = runCatching {
                String(Base64.decode(link.replace("thunder://", ""), Base64.DEFAULT))
            }.getOrDefault("")
            if (decoded.contains("magnet:?xt")) {
                // Rebuilds a magnet link from XL.hash of the text after the btih prefix.
                magnet(ui, "magnet:?xt=urn:btih:" + XL.hash(decoded.substringAfter("magnet:?xt=urn:btih:")))
            } else {
                direct(ui, link, onAdded)
            }
        } else if (link.contains("magnet:?xt")) {
            magnet(ui, link)
        } else if (link.contains("ed2k://")) {
            direct(ui, link, onAdded)
        } else if (link.startsWith("https://") || link.startsWith("http://")) {
            // The name is guessed from the URL alone, with no content-disposition or MIME type.
            val name = URLUtil.guessFileName(link, null, null)
            askDownload(ui, name) {
                // A non-null result is shown, yet the success toast and onAdded still follow.
                DownloadEngine.startHttp(link, name)?.let {
                    ui.toast(it)
                }
                ui.toast("任务已添加", true)
                onAdded()
            }
        } else {
            ui.toast("不支持此格式链接", true)
        }
    }

    private fun direct(ui: UiHost, url: String, onAdded: () -> Unit) {
        val name = XL.fileName(url) ?: "未命名文件"
        askDownload(ui, name) {
            // Non-magnet thunder links reach here too and are also tagged "ed2k".
            DownloadEngine.startDown(url, intArrayOf(0), arrayOf(name), "ed2k")?.let {
                ui.toast(it)
            }
            ui.toast("任务已添加", true)
            onAdded()
        }
    }

    /** 下载确认弹窗 */
    fun askDownload(ui: UiHost, name: String, onConfirm: () -> Unit) {
        ui.confirm(title = "下载文件", message = "是否开始下载“$name”？", positive = "开始下载", onPositive = onConfirm)
    }

    private fun magnet(ui: UiHost, link: String) {
        val hash = XL.hash(link)
        // An empty hash means XL could not read the link.
        if (hash.isEmpty()) {
            ui.toast("不支持此格式链接", true); return
        }
        val tf = Paths.torrentFile(hash)
        val tid = XL.parseMagnet(link, Paths.torrentDir)
        // 已解析(-2)：直接打开文件列表
        if (tid == -2L) {
            ui.openFiles(tf, hash, link); return
        }
        // 无法解析(-1)：直接提示
        if (tid == -1L) {
            ui.toast("服务器无法解析此链接，请换个链接或稍后再试。", true); return
        }
        // 解析中：显示加载框，取消时停止轮询并停止任务
        var job: Job? = null
        // The cancel action reads job when it is tapped, so it sees the coroutine assigned just
        // below.
        ui.showLoading("提示", "正在解析，请稍后.....") { job?.cancel(); XL.stop(tid) }
        // 每秒轮询一次解析状态，超过 TIMEOUT_MS 仍未完成则提示超时
        job = ui.scope.launch {
            var ticked = 0
            while (true) {
                val s = XL.info(tid)
                when (s.mTaskStatus) {
                    // Statuses 0 and 1 mean the task is still working, so polling continues.
                    0, 1 -> {
                        if (ticked > TIMEOUT_MS) {
                            XL.stop(tid); ui.hideLoading()
                            ui.toast("暂时无法解析此链接，请换个链接或稍后再试。", true)
                            return@launch
                        }
                        delay(1000); ticked += 1000
                    }
                    2 -> {
                        // 解析完成：先停止任务再打开文件列表
                        XL.stop(tid); ui.hideLoading(); ui.openFiles(tf, hash, link); return@launch
                    }
                    else ->   // 其他状态视为失败
                    {
                        ui.hideLoading(); ui.toast("解析失败,请授予软件存储权限", true); return@launch
                    }
                }
            }
        }
    }
}

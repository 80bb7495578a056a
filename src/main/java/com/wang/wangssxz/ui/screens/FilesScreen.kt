/*
 * Shows the files inside a torrent, read once from args.path, lets the user filter them by kind,
 * and starts downloads, online playback or image preview for them. FilesScreen owns all screen
 * state (filter, selection mode, the selected and added index sets, and the item whose action
 * sheet is open) and hands it to FilesScreenContent, while the top and bottom bars switch between
 * normal and selection mode from that same state. Single items go through the bottom sheet to
 * filesDownload, startOnlinePlay or previewImage, and selected items go to downloadBatch. Playback
 * and preview put a task under the cache directory via cachePath, poll it in a coroutine on
 * ui.scope behind a loading dialog, and run their cleanup from the dialog's cancel callback or on
 * failure.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.core.Favorites
import com.wang.wangssxz.core.FileKind
import com.wang.wangssxz.core.Format
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.download.XL
import com.wang.wangssxz.ui.DialogSpec
import com.wang.wangssxz.ui.FilesArgs
import com.wang.wangssxz.ui.InputSpec
import com.wang.wangssxz.ui.LoadingSpec
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.util.Textutil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 种子内文件列表。 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FilesScreen() {
    val ui = LocalUi.current
    // The arguments are captured once per screen instance, so a later change to ui.filesArgs does
    // not affect a screen already shown.
    val args = remember { ui.filesArgs }
    if (args == null) {
        // 无参数时直接返回上一页
        LaunchedEffect(Unit) { ui.back() }
        // Returning early skips every remember and effect below, so none of them ever sees a null
        // args.
        return
    }

    // 解析种子文件列表
    val list = remember {
        // Any exception while reading the torrent turns into an empty list, the same result as a
        // missing file; the first LaunchedEffect tells these two cases apart again by checking the
        // file.
        runCatching {
            if (!java.io.File(args.path).exists()) return@runCatching emptyList<BtItem>()
            val info = XL.torrentInfo(args.path)
            val sub = info.mSubFileInfo ?: emptyArray()
            // Only the first mFileCount entries are kept, and a null file name becomes an empty
            // string; mFileIndex is kept as the item's index, which identifies the file in every
            // download call below.
            sub.take(info.mFileCount).map { f ->
                BtItem(f.mFileName ?: "", f.mFileIndex, f.mFileSize)
            }
        }.getOrDefault(emptyList())
    }
    // 标题：取体积最大的文件名
    val name = remember { list.maxByOrNull { it.size }?.name ?: "未知" }

    val filter = remember { mutableIntStateOf(0) }
    val sortMode by filter // 0全部 1视频 2图片 3压缩 4其他
    val selectingState = remember { mutableStateOf(false) }
    val selecting by selectingState
    val selected = remember { mutableStateOf(setOf<Int>()) }
    val added = remember { mutableStateOf(setOf<Int>()) }     // 添加下载后划线
    // A torr of "0" means there is no favorite key, so the heart button is hidden and favorited
    // stays false.
    val favorited = args.torr != "0" && Favorites.list.value.let { Favorites.find(args.torr) != null }
    val sheetForState = remember { mutableStateOf<BtItem?>(null) }
    var sheetFor by sheetForState

    // Keyed on sortMode, so the filtered list is rebuilt only when the filter chip changes; case 4
    // takes everything that is not Video, Image or Archive.
    val shown = remember(sortMode) {
        when (sortMode) {
            1 -> list.filter { it.kind == FileKind.Video }
            2 -> list.filter { it.kind == FileKind.Image }
            3 -> list.filter { it.kind == FileKind.Archive }
            4 -> list.filter { it.kind != FileKind.Video && it.kind != FileKind.Image && it.kind != FileKind.Archive }
            else -> list
        }
    }

    // 进入时的一次性提示
    LaunchedEffect(Unit) {
        if (list.isEmpty()) {
            // An empty list with an existing file means the torrent has no entries; with no file
            // it means parsing has to be redone.
            ui.toast(if (java.io.File(args.path).exists()) "空文件，未找到文件内容" else "获取文件失败，请重新解析", true)
        } else if (Prefs.str("first1", "0") == "0") {
            ui.toast("长按列表可以批量选择下载", true)
            Prefs.put("first1", "1")
        }
    }

    // 保持屏幕常亮
    DisposableEffect(Unit) {
        // The activity may be null. The same window reference is used to clear the flag when the
        // screen leaves, unless pcl keeps it on.
        val w = ui.activity?.window
        w?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagsDisposable(w)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (selecting) {
                        // selected holds file indexes rather than list positions, so the count
                        // includes items hidden by the current filter.
                        Text("已选择 ${selected.value.size}")
                    } else {
                        Text(name, maxLines = 1)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { if (selecting) exitSelection(selectingState, selected) else ui.back() }) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回")
                    }
                },
                actions = {
                    if (selecting) {
                        // Select-all replaces the selection with the indexes of the filtered list
                        // only, dropping any selection made under another filter.
                        IconButton(onClick = { selected.value = shown.map { it.index }.toSet() }) {
                            Icon(Icons.Rounded.SelectAll, "全选")
                        }
                    } else if (args.torr != "0") {
                        // Tapping an already-favorited heart does nothing; favoriting opens the
                        // name dialog, which is prefilled with the title.
                        IconButton(onClick = { if (!favorited) favorite(ui, args.torr, name) }) {
                            Icon(if (favorited) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, if (favorited) "已收藏" else "收藏")
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (selecting) {
                BottomAppBar {
                    TextButton(onClick = { exitSelection(selectingState, selected) }) { Text("取消") }
                    Spacer(Modifier.weight(1f))
                    // Items are taken from the full list rather than from shown, so selections
                    // made under an earlier filter are still downloaded.
                    Button(onClick = {
                        val items = list.filter { it.index in selected.value }
                        downloadBatch(ui, args.path, args.tzm, items) {
                            // The indexes are marked as added only inside the callback, which
                            // downloadBatch runs after the confirmation when more than 10 items
                            // are chosen.
                            added.value = added.value + items.map { it.index }
                            exitSelection(selectingState, selected)
                        }
                    }) { Text("添加下载") }
                }
            }
        }
    ) { padding ->
        FilesScreenContent(list, shown, ui, filter, selectingState, selected, sheetForState, added, args)(padding)
    }

    // 列表项操作菜单：下载/播放/预览
    sheetFor?.let { item ->
        ModalBottomSheet(onDismissRequest = { sheetFor = null }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Text(
                    item.name,
                    modifier = Modifier.padding(horizontal = 24.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "${Format.size(item.size)} · 长按列表可以批量下载",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                )
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                SheetAction(Icons.Rounded.Download, "添加下载") {
                    // sheetFor is cleared before each action so the sheet closes first, before the
                    // action shows its own loading dialog or toast.
                    sheetFor = null; filesDownload(ui, args, added, item)
                }
                // The play and preview actions are offered only to video and image kinds
                // respectively; download is always offered.
                if (item.kind == FileKind.Video) {
                    SheetAction(Icons.Rounded.PlayCircle, "在线播放") {
                        sheetFor = null; startOnlinePlay(ui, args.path, item)
                    }
                }
                if (item.kind == FileKind.Image) {
                    SheetAction(Icons.Rounded.Image, "预览图片") {
                        sheetFor = null; previewImage(ui, args.path, item)
                    }
                }
            }
        }
    }
}

// ---- 单个文件下载 ----
private fun filesDownload(ui: UiHost, args: FilesArgs, added: MutableState<Set<Int>>, item: BtItem) {
    downloadOne(ui, args.path, args.tzm, item) { added.value = added.value + item.index }
}

private fun downloadOne(ui: UiHost, torrent: String, tzm: String, item: BtItem, onAdded: () -> Unit) {
    // startDown returns a message string or null, and a non-null message is shown before the
    // success toast.
    val s = DownloadEngine.startDown(torrent, intArrayOf(item.index), arrayOf(item.name), tzm)
    if (s != null) ui.toast(s)
    ui.toast("任务已成功添加")
    onAdded()
}

/** 批量下载（长按选择后）。> 10 个需二次确认。 */
private fun downloadBatch(ui: UiHost, torrent: String, tzm: String, items: List<BtItem>, onAdded: () -> Unit) {
    if (items.isEmpty()) { ui.toast("未选择任何内容", true); return }
    // The download is wrapped in a lambda so the confirmed path and the direct path run the same
    // code; for example, 11 items ask for confirmation first, while 10 start at once.
    val action = {
        val s = DownloadEngine.startDown(torrent, items.map { it.index }.toIntArray(), items.map { it.name }.toTypedArray(), tzm)
        if (s != null) ui.toast(s)
        ui.toast("任务已成功添加")
        onAdded()
    }
    if (items.size > 10) {
        ui.confirm("提示：当前选择下载任务过多,可能会造成下载列表异常卡顿甚至闪退，建议下载任务低于10个", null, "继续下载") { action() }
    } else action()
}

// ---- 在线播放 ----
internal fun startOnlinePlay(ui: UiHost, torrent: String, item: BtItem) {
    java.io.File(Paths.cacheDir).mkdirs()
    val downpath = cachePath(item.name)
    if (downpath == null) {
        ui.toast("此资源可能已被屏蔽，暂时无法下载播放", true)
        return
    }
    // taskid is a var because the stall watchdog below replaces it, and the cancel and
    // player-close lambdas capture the variable itself, so their cleanup always targets the
    // current task.
    var taskid = XL.addTorrentTask(torrent, item.index, downpath)
    if (taskid <= 0) {
        ui.toast("此资源可能已被屏蔽，暂时无法下载播放", true)
        return
    }
    var timer = 0
    var link = 0L
    var job: Job? = null
    // job is assigned only after showLoading, so the cancel callback reads the variable when it
    // runs rather than the null it held at creation.
    ui.showLoading("正在预加载视频", "请稍候....") {
        job?.cancel()
        startOnlinePlayCleanup(taskid, downpath)
    }
    job = ui.scope.launch {
        while (true) {
            val info = XL.info(taskid)
            // Status below 0 or at 3 and above ends preloading with cleanup; status 2 or a speed
            // above 30000 counts as ready and leaves the loop.
            if (info.mTaskStatus < 0 || info.mTaskStatus >= 3) {
                ui.hideLoading()
                startOnlinePlayCleanup(taskid, downpath)
                ui.toast("此资源可能已被屏蔽，暂时无法下载播放", true); return@launch
            }
            if (info.mTaskStatus == 2 || info.mDownloadSpeed > 30000) break
            ui.loading?.let {
                ui.loading = LoadingSpec(it.title, if (info.mDownloadSpeed <= 0) "正在加载，请稍候..." else "正在加载视频，当前速度：" + Format.speed(info.mDownloadSpeed), it.onCancel)
            }
            // link grows by 300 per 300 ms wait, so the loop gives up once it passes 1,010,000,
            // after about 3,367 polls.
            if (link <= 1010000) { delay(300); link += 300 } else {
                ui.hideLoading()
                startOnlinePlayCleanup(taskid, downpath)
                ui.toast("长时间无法获取下载速度已自动停止，此资源可能已被屏蔽，请稍后再试或者添加下载后边下边播。", true)
                return@launch
            }
        }
        ui.hideLoading()
        val localurl = XL.localUrl(DownloadEngine.resolveFile(downpath, item.name))
        // An empty or null local URL means nothing can be played, so the task is cleaned up
        // without opening the player.
        if (!localurl.isNullOrEmpty()) {
            if (Textutil.isWifi(ui.context) == 1) ui.toast("当前处于数据流量状态，请注意流量消耗")
            // The callback passed to playInternal cancels this coroutine, which is the only way
            // the endless watchdog loop below ends, at its next delay.
            ui.playInternal(item.name, localurl, emptyMap()) {
                job?.cancel()
                startOnlinePlayCleanup(taskid, downpath)
            }
            delay(200)
        } else {
            startOnlinePlayCleanup(taskid, downpath)
            ui.toast("此资源可能已被屏蔽，暂时无法下载播放", true); return@launch
        }
        // 播放期间下载停滞超过 18 秒则重新添加任务
        while (true) {
            val info = XL.info(taskid)
            if (info.mTaskStatus == 1 && info.mDownloadSpeed == 0L) {
                timer += 200
                // Each 200 ms poll with status 1 and zero speed adds 200, so after 91 stalled
                // polls (18,200) the task is stopped, added again and the counter reset.
                if (timer > 18000) { XL.stop(taskid); taskid = XL.addTorrentTask(torrent, item.index, downpath) ; timer = 0 }
            }
            delay(200)
        }
    }
}

/** 缓存目录下的路径；名称解析到缓存目录之外时返回 null。 */
private fun cachePath(name: String): String? = runCatching {
    // Canonical paths resolve ".." and symbolic links; for example, "../x" lands outside the base
    // and gives null, while "a/b.mp4" stays inside and returns cacheDir plus the name.
    val base = java.io.File(Paths.cacheDir).canonicalFile
    val target = java.io.File(Paths.cacheDir + name).canonicalFile
    // Requiring the separator after the base rules out both the base itself and sibling folders
    // that merely share its prefix.
    if (target.path.startsWith(base.path + java.io.File.separator)) Paths.cacheDir + name else null
}.getOrNull()

private fun startOnlinePlayCleanup(taskid: Long, path: String) {
    XL.delete(taskid, path)
    // A failure to remove the directory is ignored, so cleanup never throws from a cancel or close
    // callback.
    runCatching { Textutil.deleteDirectory(path) }
}

// ---- 在线预览图片 ----
private fun previewImage(ui: UiHost, torrent: String, item: BtItem) {
    java.io.File(Paths.cacheDir).mkdirs()
    val downpath = cachePath(item.name)
    if (downpath == null) { ui.toast("抱歉此资源无法预览"); return }
    val taskid = XL.addTorrentTask(torrent, item.index, downpath)
    if (taskid <= 0) { ui.toast("抱歉此资源无法预览"); return }
    var job: Job? = null
    ui.showLoading("正在加载图片....", "请稍候") {
        job?.cancel()
        XL.delete(taskid, downpath)
    }
    // Unlike playback this loop has no timeout: it polls every 300 ms until a status decides it or
    // the loading dialog is cancelled.
    job = ui.scope.launch {
        while (true) {
            val info = XL.info(taskid)
            when {
                info.mTaskStatus == 2 -> {
                    ui.hideLoading()
                    XL.stop(taskid)
                    ui.openImage(DownloadEngine.resolveFile(downpath, item.name)); return@launch
                }
                // Status 2 was matched by the branch above, so this branch fires only for status
                // below 0 or at 3 and above.
                info.mTaskStatus < 0 || info.mTaskStatus >= 2 -> {
                    ui.hideLoading()
                    XL.delete(taskid, downpath)
                    ui.toast("此资源可能已被屏蔽，无法预览", true); return@launch
                }
            }
            ui.loading?.let {
                ui.loading = LoadingSpec(it.title, if (info.mDownloadSpeed <= 0) "正在加载，请稍候..." else "正在加载，当前速度：" + Format.speed(info.mDownloadSpeed), it.onCancel)
            }
            delay(300)
        }
    }
}

/** 收藏：编辑名称对话框 */
private fun favorite(ui: UiHost, torr: String, name: String) {
    ui.show(DialogSpec(
        title = "编辑收藏名称", negative = "取消",
        input = InputSpec(prefill = name),
        onInput = { n ->
            if (n.isEmpty()) ui.toast("名称不能为空")
            else { Favorites.add(n, torr); ui.toast("收藏成功") }
        },
    ))
}

/*
 * Lists, opens and previews local files. HistoryScreen lists cached torrent files and
 * FavoritesScreen lists saved links, both drawn with the shared RowCard. Taps open a menu and
 * long-presses open a bottom sheet of actions, tracked in a nullable sheetFor state. Finished
 * downloads go through openCompleted, which sends each file by extension and kind to an in-app
 * viewer, the audio or video player, or the system chooser that openWithChooser builds on a
 * FileProvider URI. ImageScreen shows the path held in the UI host with pinch-zoom, and falls back
 * to the chooser when decoding fails.
 */
package com.wang.wangssxz.ui.screens

import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.wang.wangssxz.core.Favorite
import com.wang.wangssxz.core.Favorites
import com.wang.wangssxz.core.FileKind
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.fileKind
import com.wang.wangssxz.download.DownTask
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.ui.DialogSpec
import com.wang.wangssxz.ui.InputSpec
import com.wang.wangssxz.ui.Resolver
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.components.AppTopBar
import com.wang.wangssxz.ui.components.CardIcon
import com.wang.wangssxz.ui.components.EmptyState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared list row with a leading icon, a title of up to two lines, a one-line subtitle and an
 * optional trailing slot. highlighted swaps the background to secondaryContainer. When onLongClick
 * is null, combinedClickable handles only the tap.
 */
@Composable
internal fun RowCard(
    title: String,
    subtitle: String,
    leading: @Composable () -> Unit,
    highlighted: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = if (highlighted) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Row(
            modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            leading()
            Spacer(Modifier.width(12.dp))
            // The weight(1f) column takes only the width left after the leading and trailing
            // content, so long titles are ellipsized and the trailing slot is not pushed off the
            // row.
            Column(Modifier.weight(1f)) {
                Text(
                    title, fontWeight = FontWeight.Medium, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    subtitle, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            trailing?.invoke()
        }
    }
}

/**
 * The extension sets are matched against lowercased extensions, so every entry must be lowercase.
 */
private val VIDEO_EXT = setOf(
    "mp4", "mkv", "avi", "mov", "wmv", "flv", "rmvb", "rm", "ts", "m2ts",
    "mpg", "mpeg", "webm", "3gp", "m4v", "vob", "ogv", "f4v", "asf"
)
internal val AUDIO_EXT = setOf(
    "mp3", "flac", "wav", "aac", "m4a", "ogg", "wma", "ape", "opus", "amr"
)
private val IMAGE_EXT = setOf(
    "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif"
)

private fun mimeOf(file: File): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"

/**
 * Both the URI lookup and startActivity run inside runCatching, so any failure ends in the same
 * toast. This includes a file outside the provider's configured paths or no activity able to
 * handle the intent.
 */
internal fun openWithChooser(ui: UiHost, file: File) {
    val ok = runCatching {
        // The authority is the package name plus ".fileprovider" and must match the authority the
        // provider is registered under, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ui.context, "${ui.context.packageName}.fileprovider", file)
        // The read-grant flag lets the chosen app read the content URI without holding storage
        // permission itself.
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeOf(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ui.context.startActivity(Intent.createChooser(view, "请选择打开方式"))
    }.isSuccess
    if (!ok) ui.toast("没有找到可以打开此文件的应用")
}

/**
 * Opens a finished download inside the app where possible. The branches are checked in order, so
 * the first match wins.
 */
internal fun openCompleted(ui: UiHost, task: DownTask) {
    val path = DownloadEngine.resolveFile(task.path, task.name)
    val file = File(path)
    // The task record can outlive its file, so existence is checked before any dispatch.
    if (!file.exists()) { ui.toast("此文件已经被系统删除，无法打开"); return }
    val ext = file.extension.lowercase()
    // kind comes from the task name, while ext comes from the resolved file. The two can differ,
    // which is why the branches below test both.
    val kind = fileKind(task.name)
    when {
        // 种子：选文件弹窗下载
        ext == "torrent" -> ui.openFiles(path, "7777777", "0")
        // APK：安装包，打开前二次确认
        ext == "apk" || ext == "apks" || ext == "xapk" -> ui.confirm(
            message = "“${task.name}”是安装包。当前文件可能存在风险，来源不明的应用可能损害设备或窃取信息，请谨慎安装。",
            title = "安全提示", positive = "继续打开"
        ) { openWithChooser(ui, file) }
        // 图片
        kind == FileKind.Image || ext in IMAGE_EXT -> ui.openImage(path)
        // kind=Audio 只在扩展名不是视频时按音频处理
        ext in AUDIO_EXT || (kind == FileKind.Audio && ext !in VIDEO_EXT) -> ui.playAudioFile(task.name, path)
        // 视频
        kind == FileKind.Video || ext in VIDEO_EXT -> ui.playLocal(task.name, path)
        // 其他：系统选择器
        else -> openWithChooser(ui, file)
    }
}

/** 用系统选择器打开已完成的文件，安装包先二次确认。 */
internal fun openCompletedWith(ui: UiHost, task: DownTask) {
    val path = DownloadEngine.resolveFile(task.path, task.name)
    val file = File(path)
    if (!file.exists()) { ui.toast("此文件已经被系统删除，无法打开"); return }
    val ext = file.extension.lowercase()
    // The same three installer extensions as openCompleted. Returning right after confirm keeps
    // the chooser from also opening without confirmation.
    if (ext in setOf("apk", "apks", "xapk")) {
        ui.confirm(
            message = "“${task.name}”是安装包。当前文件可能存在风险，来源不明的应用可能损害设备或窃取信息，请谨慎安装。",
            title = "安全提示", positive = "继续打开"
        ) { openWithChooser(ui, file) }
        return
    }
    openWithChooser(ui, file)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen() {
    val ui = LocalUi.current
    // Bumping reload is the only way the file list is rebuilt, because the remember block below is
    // keyed on it. Deletions must increment it to refresh the screen.
    var reload by remember { mutableIntStateOf(0) }
    val list = remember(reload) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // listFiles returns null when the directory is missing or unreadable, which turns into an
        // empty list. The name match ignores case, and the name without its last extension is
        // passed as the hash.
        File(Paths.torrentDir).listFiles()
            ?.filter { it.isFile && it.name.contains(".torrent", true) }
            ?.sortedByDescending { it.lastModified() }
            ?.map { HistoryItem(it, it.name.substringBeforeLast("."), sdf.format(Date(it.lastModified()))) }
            ?: emptyList()
    }
    // Holds the item whose bottom sheet is open; null means no sheet.
    var sheetFor by remember { mutableStateOf<HistoryItem?>(null) }
    Scaffold(topBar = {
        AppTopBar("历史记录", { ui.back() }) { if (list.isNotEmpty()) {
            // Clearing deletes every file in the current snapshot, then increments reload so the
            // directory is read again. The menu lambda returns null as the showMenu entry expects.
            IconButton(onClick = { ui.showMenu(Pair("清空", { ui.confirm("确定清空全部解析记录？") { list.forEach { it.file.delete() }; reload++; ui.toast("清空成功", true) }; null })) }) { Icon(Icons.Rounded.Delete, "清空") }
        } }
    }) { padding ->
        if (list.isEmpty()) EmptyState(Icons.Rounded.History, "无解析记录", "解析过的磁力链接会出现在这里", Modifier.padding(padding))
        else LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are file names, which are unique within one directory. Because the list is
            // sorted newest first, index 0 is the newest file and is the one highlighted.
            itemsIndexed(list, key = { _, it -> it.file.name }) { index, it ->
                RowCard(
                    title = "种子缓存 ${index + 1}",
                    subtitle = "${it.time} — ${it.hash}",
                    leading = { CardIcon(Icons.Rounded.Cloud) },
                    highlighted = index == 0,
                    onLongClick = { sheetFor = it },
                ) {
                    ui.showMenu(
                        Pair("解析", { Resolver.resolve(ui, "magnet:?xt=urn:btih:" + it.hash); null }),
                        Pair("选择文件", { ui.openFiles(it.file.path, it.hash, "0"); null })
                    )
                }
            }
        }
    }
    sheetFor?.let { item ->
        ModalBottomSheet(onDismissRequest = { sheetFor = null }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Text(item.hash, modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                // Unlike the tap menu, this checks that the file still exists before opening it,
                // because it may have been deleted since the list was built.
                SheetAction(Icons.Rounded.Bolt, "解析") { sheetFor = null; if (item.file.exists()) ui.openFiles(item.file.path, item.hash, "0") else ui.toast("文件不存在", true) }
                // reload is incremented whether or not the file existed, so a stale entry also
                // drops out of the list.
                SheetAction(Icons.Rounded.Delete, "删除", MaterialTheme.colorScheme.error) { sheetFor = null; if (item.file.exists()) { item.file.delete(); ui.toast("已删除", true) } else ui.toast("文件不存在", true); reload++ }
            }
        }
    }
}

/** 列表滚动到最后一项且已启用时触发回调。 */
@Composable
internal fun LazyListState.OnReachEnd(enabled: Boolean, onLoadMore: () -> Unit) {
    // derivedStateOf makes recomposition happen only when the boolean changes, not on every scroll
    // offset. Nothing visible gives -1, so an empty list never triggers. With 20 items, a last
    // visible index of 19 gives true.
    val shouldLoad by remember {
        derivedStateOf {
            val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= 0 && last >= layoutInfo.totalItemsCount - 1
        }
    }
    // Keyed on both values, onLoadMore runs once each time the pair becomes true. It does not
    // repeat while the end stays visible.
    LaunchedEffect(shouldLoad, enabled) { if (shouldLoad && enabled) onLoadMore() }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen() {
    val ui = LocalUi.current
    // Reading through the delegate subscribes the screen, so renames and removals in Favorites
    // recompose the list.
    val list by Favorites.list
    var sheetFor by remember { mutableStateOf<Favorite?>(null) }
    val sdf = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    Scaffold(topBar = {
        AppTopBar("我的收藏", { ui.back() })
    }) { padding ->
        if (list.isEmpty()) EmptyState(Icons.Rounded.Star, "无收藏记录", "在文件列表页点击右上角的星标即可收藏", Modifier.padding(padding))
        else LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The url is the item key, so each url may appear only once in the list. Tap and
            // long-press both open the same action sheet.
            itemsIndexed(list, key = { _, it -> it.url }) { index, fav ->
                RowCard(
                    title = fav.name,
                    subtitle = sdf.format(Date(fav.time)),
                    leading = { CardIcon(Icons.Rounded.Star) },
                    highlighted = index == 0,
                    onLongClick = { sheetFor = fav },
                ) { sheetFor = fav }
            }
        }
    }
    sheetFor?.let { fav ->
        ModalBottomSheet(onDismissRequest = { sheetFor = null }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Text(fav.name, modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.titleSmall)
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                SheetAction(Icons.Rounded.Bolt, "解析") { sheetFor = null; Resolver.resolve(ui, fav.url) }
                SheetAction(Icons.Rounded.ContentCopy, "复制链接") { sheetFor = null; ui.copy(fav.url, "磁力链接"); ui.toast("已复制到粘贴板") }
                // Each action clears sheetFor first, so the sheet closes before any dialog
                // appears. An empty rename input is ignored.
                SheetAction(Icons.Rounded.Edit, "重命名") { sheetFor = null
                    ui.show(DialogSpec(title = "重命名", negative = "取消", input = InputSpec("请输入新名称", fav.name), onInput = { name ->
                        if (name.isNotEmpty()) { Favorites.rename(fav.url, name); ui.toast("重命名成功") }
                    }))
                }
                SheetAction(Icons.Rounded.Delete, "删除收藏", MaterialTheme.colorScheme.error) { sheetFor = null
                    ui.confirm("删除后将无法恢复，是否继续删除？") { Favorites.remove(fav.url); ui.toast("删除成功") }
                }
            }
        }
    }
}

@Composable
fun ImageScreen() {
    val ui = LocalUi.current
    // The path is read once and kept across recompositions, so later changes to ui.imagePath do
    // not affect this screen.
    val path = remember { ui.imagePath }
    // With no path the screen navigates back from an effect, not during composition, and draws
    // nothing.
    if (path == null) { LaunchedEffect(Unit) { ui.back() }; return }
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    LaunchedEffect(Unit) { ui.toast("提示:图片缓存不会自动删除，此图片缓存地址:$path") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            val model = File(path)
            val transform = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(1f, 5f)
                        if (scale > 1f) offset += pan
                    }
                }
                .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y)
            AsyncImage(
                model = model, contentDescription = null,
                modifier = transform,
                contentScale = ContentScale.Fit,
                onError = { ui.back(); openWithChooser(ui, File(path)) }  // 解码失败给系统一个选择器，至少能用别的应用打开
            )
        }
        // The top padding keeps the back button clear of the status bar area, and the white tint
        // keeps it visible on the black background.
        IconButton(onClick = { ui.back() }, modifier = Modifier.padding(start = 8.dp, top = 40.dp)) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, tint = Color.White)
        }
    }
}

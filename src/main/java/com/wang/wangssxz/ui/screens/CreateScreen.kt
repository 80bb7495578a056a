/*
 * Lets the user start a download task by typing or pasting a link, or by picking a torrent file. A
 * picked file goes through openTorrentUri, which checks storage access, starts DownloadEngine,
 * copies the document into Paths.torrentDir and passes the copy's path to ui.openFiles. Typed or
 * pasted text goes to Resolver.resolve when the resolve button is pressed. On first composition,
 * if the "jq" preference is on, the clipboard is read once and a confirm dialog offers to resolve
 * it when it holds a link.
 */
package com.wang.wangssxz.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.Resolver
import com.wang.wangssxz.ui.StoragePermission
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.components.AppTopBar
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay

/**
 * Copies the content behind a picked Uri into a local .torrent file and opens it; without storage
 * access it shows a toast, fires the permission request if one is registered, and returns before
 * any copy.
 */
fun openTorrentUri(ui: UiHost, uri: Uri) {
    if (!Paths.hasStorage(ui.context)) {
        ui.toast("请授予读写权限，否则无法解析下载", true)
        StoragePermission.request?.invoke()
        return
    }
    // The engine is started before the copy, so it is started even when the copy then fails.
    DownloadEngine.start()
    // The millisecond timestamp gives each pick its own name of the form local_<millis>.torrent.
    val dest = File(Paths.torrentDir, "local_${System.currentTimeMillis()}.torrent")
    // Any exception, including the !! on a null input stream or an I/O error while copying, turns
    // into false instead of crashing the screen.
    val copied = runCatching {
        dest.parentFile?.mkdirs()
        ui.context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(dest).use { input.copyTo(it) }
        }
        // A zero-length copy also counts as a failure.
        dest.length() > 0
    }.getOrDefault(false)
    if (copied) ui.openFiles(dest.absolutePath, "7777777", "0")
    else ui.toast("请选择以.torrent结尾的种子文件")
}

/** 新建任务：输入 / 粘贴 / 选文件 / 剪切板嗅探 */
@Composable
fun CreateScreen() {
    val ui = LocalUi.current
    var text by rememberSaveable { mutableStateOf("") }
    // Kept in saveable state so the clipboard check does not run again when the screen's state is
    // restored.
    var checked by rememberSaveable { mutableStateOf(false) }

    // OpenDocument hands back null when the user cancels the picker, which only shows a toast.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) ui.toast("没有选择任何东西~") else openTorrentUri(ui, uri)
    }

    // 留意剪切板：弹窗而非静默解析
    LaunchedEffect(Unit) {
        // checked is set before the delay, so the check happens at most once even if the effect is
        // started again within the same saved state.
        if (!checked && Prefs.on("jq")) {
            checked = true
            delay(700)
            val clip = ui.clipboardText() ?: return@LaunchedEffect
            // Only clipboard text containing one of these two markers raises the dialog; anything
            // else is ignored without a message.
            if (clip.contains("magnet:?xt") || clip.contains("hunder://")) {
                // Accepting both copies the clip into the field and resolves it at once, without
                // the clearing callback that the resolve button passes.
                ui.confirm("检测到剪切板中有下载链接，是否进行解析？", null, "解析", null) {
                    text = clip
                    Resolver.resolve(ui, clip)
                }
            }
        }
    }

    Scaffold(topBar = { AppTopBar("新建任务", { ui.back() }) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().imePadding()
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("输入下载链接") },
                placeholder = { Text("") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                trailingIcon = {
                    if (text.isNotEmpty()) IconButton(onClick = { text = "" }) { Icon(Icons.Rounded.Cancel, null) }
                },
                shape = RoundedCornerShape(16.dp)
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Pasting replaces the whole field rather than appending to it.
                OutlinedButton(onClick = {
                    val clip = ui.clipboardText()
                    if (clip != null) text = clip else ui.toast("剪贴板为空")
                }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Rounded.ContentPaste, null); Spacer(Modifier.width(6.dp)); Text("从剪切板粘贴")
                }
                OutlinedButton(onClick = {
                    picker.launch(arrayOf(
                        "application/x-bittorrent", "application/octet-stream", "*/*"
                    ))
                }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Rounded.FileUpload, null); Spacer(Modifier.width(6.dp)); Text("上传种子文件")
                }
            }
            // The field is passed as is, even when empty; the trailing lambda clears the field,
            // and when it runs is up to Resolver.
            Button(
                onClick = { Resolver.resolve(ui, text) { text = "" } },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("解析") }

            // A static info card with no state or actions.
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Info, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text("与老版自带DHT的下载管理器不同", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "本版本不使用公用服务器解析下载，而使用客户端自建DHT节点爬取磁力下载。",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

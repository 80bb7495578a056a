/*
 * Builds the "mine" settings screen: a header card, then groups of setting rows that read and
 * write `Prefs` keys, open other routes, or send the user to system settings pages. The
 * notification and battery switches take their state from the system, not from a stored flag.
 * Those states are read once on first composition and read again on every resume, so they update
 * after the user comes back from a settings page. The folder picker turns the chosen tree URI into
 * an absolute path and stores it under "basepa". Clearing all data deletes the engine's tasks
 * first, then deletes the files under `Paths.base` in a background coroutine.
 */
package com.wang.wangssxz.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.ContentPasteSearch
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.download.HttpDownloader
import com.wang.wangssxz.ui.DialogSpec
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.Routes
import com.wang.wangssxz.ui.components.SettingGroup
import com.wang.wangssxz.ui.components.SettingItem
import com.wang.wangssxz.ui.components.SwitchItem
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only trees on the primary volume map to a path. For example, "primary:Download/x" becomes the
 * external storage root plus "/Download/x". Any other volume id gives null, and so does a thrown
 * parse error. Because the trailing slash is trimmed, "primary:" resolves to the storage root
 * itself.
 */
private fun treeUriToPath(uri: android.net.Uri): String? = runCatching {
    val doc = DocumentsContract.getTreeDocumentId(uri)  // 形如 "primary:相对路径"
    // With limit 2, any colons inside the relative part stay in parts[1].
    val parts = doc.split(":", limit = 2)
    if (parts[0] == "primary") "${android.os.Environment.getExternalStorageDirectory().absolutePath}/${parts.getOrElse(1) { "" }}"
    else null
}.getOrNull()?.trimEnd('/')

/**
 * 是否已申请「忽略电池优化」（后台持续下载依赖此权限），出错时视为未申请。
 */
private fun isIgnoringBattery(context: Context): Boolean = runCatching {
    // If the cast or the call throws, runCatching catches it and the function returns false.
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    pm.isIgnoringBatteryOptimizations(context.packageName)
}.getOrDefault(false)

/**
 * Reads the UI host from `LocalUi`, which supplies the context, navigation, toasts, dialogs and a
 * coroutine scope.
 */
@Composable
fun MineScreen() {
    val ui = LocalUi.current
    // The value is read but not used. Reading it makes this composition depend on it, so a change
    // to the version recomposes the screen and evaluates the `Prefs` reads below again.
    Prefs.version.intValue
    // `remember` computes the initial value only on first composition. Later changes arrive
    // through the resume effect.
    var battery by remember { mutableStateOf(isIgnoringBattery(ui.context)) }
    var notifyOn by remember { mutableStateOf(NotificationManagerCompat.from(ui.context).areNotificationsEnabled()) }
    // 回到页面时刷新权限状态
    LifecycleResumeEffect(Unit) {
        // These reads run again on each resume, including a return from the notification or
        // battery settings pages opened below.
        battery = isIgnoringBattery(ui.context)
        notifyOn = NotificationManagerCompat.from(ui.context).areNotificationsEnabled()
        // There is nothing to undo on pause or dispose, so the cleanup is empty.
        onPauseOrDispose { }
    }

    // 选择手机内部存储里的文件夹作为下载保存位置
    val pickDir = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: android.net.Uri? ->
        if (uri != null) {
            // 把选择结果转成文件系统绝对路径存为 basepa
            val path = treeUriToPath(uri)
            // A null path means the folder is not on the primary volume, or the URI could not be
            // parsed. In that case nothing is stored.
            if (path != null) {
                // The result of `mkdirs` is ignored, so a folder that already exists is fine.
                File(path).mkdirs()
                Prefs.put("basepa", path)
                ui.toast("下载位置已改为：$path", isLong = true)
            } else {
                ui.toast("只能选择手机内部存储里的文件夹")
            }
        }
    }

    // 陪伴天数：存在记录（resume）文件时，按 base 目录的最后修改时间推算
    val days = remember {
        // `remember` has no keys, so this runs once while the screen stays composed. `toDays`
        // truncates: a base folder changed 3.5 days ago shows 3. `coerceAtLeast` keeps a
        // modification time in the future from showing a negative count.
        if (Paths.resumeFile.exists())
            TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - File(Paths.base).lastModified()).coerceAtLeast(0L)
        else 0L
    }

    // The content is taller than many screens, so the column scrolls as a whole.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        // 头部卡片
        Surface(Modifier.padding(16.dp).fillMaxWidth(), shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // The 56dp box is clipped to a circle and filled with the primary colour, and it
                // holds the download icon.
                Box(Modifier.size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Download, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onPrimary)
                }
                Spacer(Modifier.width(16.dp))
                // The weight lets the text column take the rest of the row's width.
                Column(Modifier.weight(1f)) {
                    Text("随身下载", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
                    Text("已陪伴你 $days 天", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(.75f))
                }
            }
        }

        SettingGroup {
            SettingItem(Icons.Rounded.Star, "我的收藏", onClick = { ui.go(Routes.FAVORITES) })
            SettingItem(Icons.Rounded.History, "历史记录", onClick = { ui.go(Routes.HISTORY) })
        }

        SettingGroup("下载") {
            // The subtitle is read at composition, but the dialog text is built when the row is
            // tapped. "Restore default" writes the default folder back to "basepa". "Change
            // location" opens the picker with no starting folder, and the result is handled by
            // `pickDir` above.
            SettingItem(Icons.Rounded.Folder, "下载位置", Paths.downloadDir, {
                // 先弹窗说明当前位置，可选择更改位置或恢复默认
                ui.show(DialogSpec(
                    message = "文件当前保存在：\n${Paths.downloadDir}\n\n更改保存位置可能导致部分功能异常，非必要不建议更改；出现问题时可以恢复默认位置。",
                    positive = "更改位置", negative = "恢复默认",
                    onNegative = { Prefs.put("basepa", Paths.defaultDownloadDir); ui.toast("已恢复默认下载位置", isLong = true) },
                    onPositive = { ui.toast("进入要保存到的文件夹，再点底部的按钮确认", isLong = true); pickDir.launch(null) }
                ))
            })
            // 同时下载数
            SettingItem(Icons.Rounded.Tune, "同时下载数", "最多同时进行几个下载任务", trailing = {
                Stepper(Prefs.maxTasks, 1..5) { Prefs.put("maxnu", it) }
            })
            // 单任务线程数，为 1 时单线程下载
            SettingItem(Icons.Rounded.Speed, "单任务线程数", "直链下载时每个文件同时使用的连接数，设为 1 即关闭多线程", trailing = {
                Stepper(HttpDownloader.getThreads(), 1..4) { Prefs.put("httpThreads", it) }
            })
            // 自动接续：开启后一个任务完成时自动开始下一个暂停中的任务
            SwitchItem(Icons.Rounded.PlaylistPlay, "自动接续下载", "一个任务完成后，自动开始下一个暂停中的任务", Prefs.on("lx"), { Prefs.setOn("lx", it); ui.toast(if (it) "已开启自动接续下载" else "已关闭自动接续下载") })
            // 下载完成通知：系统通知权限未开启时，引导去系统设置开启，不写入开关
            SwitchItem(Icons.Rounded.Notifications, "下载完成通知", "文件下载完成后在通知栏提醒",
                Prefs.on("tz") && notifyOn, {
                    // When the system permission is off, the pref is not written. The switch shows
                    // `Prefs.on("tz") && notifyOn`, so it stays off until permission is granted
                    // and the resume effect updates `notifyOn`.
                    if (it && !notifyOn) {
                        ui.toast("请先允许通知权限，再回来打开此开关")
                        // If the settings activity cannot be started, the failure is dropped
                        // silently.
                        runCatching { ui.context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, ui.context.packageName)
                        ) }
                    } else {
                        // Turning the switch off always writes the pref, even when permission is
                        // missing.
                        Prefs.setOn("tz", it); ui.toast(if (it) "已开启下载完成通知" else "已关闭下载完成通知")
                    }
                })
            // 后台持续下载：打开系统的「忽略电池优化」授权页或电池优化设置页
            SwitchItem(Icons.Rounded.BatteryChargingFull, "后台持续下载", "不受系统电池优化限制，避免切到后台后下载被中断",
                battery, { on -> runCatching {
                    // No pref backs this switch. Its state comes only from `PowerManager`. Turning
                    // it off opens the general optimisation list, where the user has to change the
                    // setting by hand. Any failure to start either page shows one shared toast.
                    if (on) ui.context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:${ui.context.packageName}")))
                    else { ui.toast("请在系统设置里手动恢复电池优化", isLong = true); ui.context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                }.onFailure { ui.toast("无法打开设置页面，请到系统设置里手动调整") } })
            // Only the "pcl" flag is written here.
            SwitchItem(Icons.Rounded.LightMode, "保持屏幕常亮", "停留在应用内时屏幕不自动熄灭", Prefs.on("pcl"), { Prefs.setOn("pcl", it); ui.toast(if (it) "已开启屏幕常亮" else "已关闭屏幕常亮") })
        }

        SettingGroup("链接识别") {
            // The "jq" flag is stored here. Reading the clipboard happens elsewhere.
            SwitchItem(Icons.Rounded.ContentPasteSearch, "识别剪贴板链接", "进入新建任务页时，自动识别已复制的下载链接", Prefs.on("jq"), { Prefs.setOn("jq", it); ui.toast(if (it) "已开启剪贴板识别" else "已关闭剪贴板识别") })
        }

        SettingGroup("通用") {
            // Opens the appearance route. No pref is written from this screen.
            SettingItem(Icons.Rounded.Palette, "外观", "深色模式与主题颜色", onClick = { ui.go(Routes.APPEARANCE) })
            // 清除全部数据：删除下载记录、历史记录和所有已下载文件
            SettingItem(Icons.Rounded.DeleteForever, "清除全部数据", "删除下载记录、历史记录和所有已下载的文件", onClick = {
                ui.confirm("将删除随身下载保存的全部内容，包括下载记录、历史记录，以及未下完和已下完的文件。删除后无法恢复，确定继续吗？", positive = "确定删除") {
                    // The toast appears before the deletion starts, because deleting the files
                    // takes time.
                    ui.toast("正在删除，请不要离开此页面", isLong = true)
                    // 先删除全部任务，再删除 base 目录下的文件
                    DownloadEngine.delete(DownloadEngine.tasks.value.map { it.name })
                    // Only children of base are removed; base itself stays. listFiles returns null
                    // when base is missing. The files go off the main thread, and a partial delete
                    // is reported as such.
                    ui.scope.launch {
                        // The result is true only when every child of base was deleted. It is also
                        // true when `listFiles` returns null, and false when anything throws.
                        val cleared = withContext(Dispatchers.IO) {
                            runCatching { File(Paths.base).listFiles()?.map { it.deleteRecursively() }?.all { it } ?: true }.getOrDefault(false)
                        }
                        // The counter goes up after the files are gone, so anything that reads
                        // `completedVersion` sees the new value.
                        DownloadEngine.completedVersion.value += 1
                        ui.toast(if (cleared) "已全部清除" else "部分文件未能删除，请稍后再试", isLong = true)
                    }
                }
            })
            // A fixed label with no click handler.
            SettingItem(Icons.Rounded.Info, "版本", "1.0")
        }
        // Leaves space at the bottom so the last group is not flush with the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}

/** 步进器：减号 / 数字 / 加号，每次改动都回调 onChange */
@Composable
private fun Stepper(value: Int, range: IntRange, onChange: (Int) -> Unit) {
    // `remember` has no key, so a later change to `value` from outside is ignored while this
    // stepper stays composed. Clamping does not call `onChange`: a stored 7 with range 1..5 shows
    // 5, but the stored value stays 7 until the user taps a button.
    var v by remember { mutableStateOf(value.coerceIn(range)) }
    // Local state is updated first so the number changes at once, then the new value goes to the
    // caller.
    fun set(n: Int) { v = n; onChange(n) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The button is disabled at the lower bound, so v - 1 never goes below `range.first`. For
        // example, with v = 1 in 1..5, minus is disabled.
        FilledTonalIconButton(onClick = { set(v - 1) }, modifier = Modifier.size(32.dp), enabled = v > range.first) { Icon(Icons.Rounded.Remove, "减少", Modifier.size(16.dp)) }
        Text("$v", Modifier.padding(horizontal = 14.dp), style = MaterialTheme.typography.titleMedium)
        // The same rule applies at the top: with v = 5 in 1..5, plus is disabled.
        FilledTonalIconButton(onClick = { set(v + 1) }, modifier = Modifier.size(32.dp), enabled = v < range.last) { Icon(Icons.Rounded.Add, "增加", Modifier.size(16.dp)) }
    }
}

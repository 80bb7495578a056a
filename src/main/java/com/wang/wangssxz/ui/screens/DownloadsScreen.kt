/*
 * Shows the download manager's two pages: active tasks from DownloadEngine.tasks and completed
 * files from DownloadEngine.completed(), with a pill switch between them. Long-pressing a card
 * enters a multi-select mode that keeps a separate name set for each page and swaps the top bar
 * for select-all and delete actions. Long-pressing again while selecting opens a per-task bottom
 * sheet, either menuFor for active tasks or doneSheet for completed ones. Taps on active tasks go
 * to toggle and play, which call DownloadEngine and XL. Taps on completed files go to
 * openCompleted and openCompletedWith. Leaving selection or switching pages always clears both
 * selection sets together.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.wang.wangssxz.core.FileKind
import com.wang.wangssxz.core.Format
import com.wang.wangssxz.core.fileKind
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.download.DownTask
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.download.XL
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.Routes
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.components.EmptyState
import com.wang.wangssxz.ui.components.KindBadge
import com.wang.wangssxz.util.Textutil

import java.io.File

/** 下载列表：进行中 / 已完成。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(storageGranted: Boolean) {
    val ui = LocalUi.current
    // Collected as Compose state, so every new task list from the engine recomposes the screen,
    // including the summary card, the cards and the open menu sheet.
    val tasks by DownloadEngine.tasks.collectAsState()

    // 多选/操作：各页各自的选中集合
    var selecting by remember { mutableStateOf(false) }
    // Task names serve as identities, so selection survives list reordering; a name missing from
    // the current list is simply never shown as checked.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds a name rather than a DownTask, so the sheet below re-reads the live task on each
    // recomposition and closes by itself once that name leaves the list.
    var menuFor by remember { mutableStateOf<String?>(null) }      // 进行中：单任务操作菜单
    // Page 0 is the in-progress list and page 1 the completed list, matching the order of labels
    // in PageSwitch.
    val page = HomeState.downloadsPage
    // Selection set for the completed page, kept separate from the active-page set; both are
    // cleared by exitSelection.
    var selectedDone by remember { mutableStateOf<Set<String>>(emptySet()) }

    /** 离开选择态。 */
    fun exitSelection() { selecting = false; selected = emptySet(); selectedDone = emptySet() }
    /** 切页并退出选择态。 */
    fun switchPage(newPage: Int) {
        // Tapping the already selected tab is a no-op, so an ongoing selection is not lost by a
        // stray tap.
        if (newPage == page) return
        // Selection is cleared before the page changes, so a set built on one page is never
        // applied to the other page's list.
        exitSelection()
        HomeState.downloadsPage = newPage
    }

    // 已完成列表仅在完成版本号或存储权限变化时重新读取。
    val completedVersion by DownloadEngine.completedVersion.collectAsState()
    // Reading the completed list is keyed only on completedVersion and storageGranted, so other
    // recompositions reuse the cached list; without permission it is empty rather than read from
    // storage. asReversed flips the engine's order for display.
    val completed = remember(completedVersion, storageGranted) {
        if (storageGranted) DownloadEngine.completed().asReversed() else emptyList()
    }
    // Holds the DownTask captured at long-press or button time, not a name, so the sheet keeps
    // showing that entry even after the completed list is re-read.
    var doneSheet by remember { mutableStateOf<DownTask?>(null) }  // 已完成：操作半浮窗

    Scaffold(
        topBar = {
            if (selecting) {
                // Selection-mode bar; its title, select-all and delete actions all branch on page
                // to work on the current page's list and set.
                TopAppBar(
                    title = {
                        val cnt = if (page == 0) selected.size else selectedDone.size
                        Text("已选择 $cnt 项")
                    },
                    navigationIcon = {
                        IconButton(onClick = { exitSelection() }) { Icon(Icons.Rounded.Close, "取消") }
                    },
                    actions = {
                        TextButton(onClick = {
                            if (page == 0) {
                                // Select-all toggles. For example, with 3 tasks and 3 selected it
                                // clears the set, and with 1 of 3 selected it selects all 3 names;
                                // an empty list always gives an empty set.
                                selected = if (tasks.isEmpty() || selected.size == tasks.size)
                                    emptySet() else tasks.map { it.name }.toSet()
                            } else {
                                // Same toggle for the completed page, comparing the set size with
                                // the number of completed entries.
                                selectedDone = if (completed.isEmpty() || selectedDone.size == completed.size)
                                    emptySet() else completed.map { it.name }.toSet()
                            }
                        }) {
                            // The label reads select-all while fewer items are selected than the
                            // page holds, and deselect-all once the counts are equal.
                            val cond = if (page == 0) selected.size < tasks.size else selectedDone.size < completed.size
                            Text(if (cond) "全选" else "取消全选")
                        }
                        TextButton(onClick = {
                            if (page == 0) {
                                // The names are copied before exitSelection runs below, because
                                // the confirm callback runs later, after the selection state has
                                // already been reset to empty.
                                val names = selected.toList()
                                ui.confirm("删除后无法恢复，是否继续删除？", positive = "确定删除") {
                                    DownloadEngine.delete(names)
                                }
                            } else {
                                // The matching DownTask objects are resolved now for the same
                                // reason: the deferred callback must not read selectedDone after
                                // it has been cleared.
                                val items = completed.filter { it.name in selectedDone }
                                ui.confirm("删除后将无法恢复，是否继续删除？") {
                                    DownloadEngine.deleteCompleted(items)
                                    ui.toast("已删除")
                                }
                            }
                            exitSelection()
                        }) {
                            // Selection mode is left as soon as delete is tapped, whether or not
                            // the user then confirms the dialog.
                            Text("删除")
                        }
                    },
                )
            } else {
                // Normal bar outside selection; the add action opens the "create" route, the same
                // destination as the FAB and the empty-state button.
                TopAppBar(
                    title = { Text("下载") },
                    actions = {
                        IconButton(onClick = { ui.go(Routes.CREATE) }) { Icon(Icons.Rounded.Add, "新建下载") }
                    },
                )
            }
        },
        floatingActionButton = {
            // 仅「下载中」页、未多选且有任务时显示。
            if (!selecting && page == 0 && tasks.isNotEmpty()) {
                // The FAB is omitted when the active list is empty, because the empty state
                // already has its own create button.
                ExtendedFloatingActionButton(
                    text = { Text("新建下载") },
                    icon = { Icon(Icons.Rounded.Add, null) },
                    onClick = { ui.go(Routes.CREATE) },
                )
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Tab counts come from the live task list and the cached completed list, and switching
            // is disabled during selection so the user must leave that mode first.
            PageSwitch(page, tasks.size, completed.size, enabled = !selecting) { switchPage(it) }

            // The permission check comes before the page branches, so both pages show this prompt
            // until storage access is granted.
            if (!storageGranted) {
                EmptyState(
                    Icons.Rounded.FolderOff,
                    "需要存储权限",
                    "授予文件访问权限后才能解析和下载，文件保存在 ${Paths.base}",
                ) {
                    Text("请先授予存储权限", style = MaterialTheme.typography.bodySmall)
                }
            } else if (page == 1 && completed.isEmpty()) {
                // Only the completed page can reach this branch; the active page's empty state is
                // handled further down.
                EmptyState(Icons.Rounded.DownloadDone, "还没有已完成的下载", "下载完成的文件会出现在这里")
            } else if (page == 1) {
                // The completed list has a smaller bottom inset than the active list, because no
                // FAB is drawn on this page.
                LazyColumn(
                    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys combine index and name, so two completed entries with the same name
                    // still get distinct keys, for example "0-a.mp4" and "3-a.mp4". A plain tap
                    // toggles selection in select mode and otherwise opens the file; a second
                    // long-press opens the action sheet.
                    itemsIndexed(completed, key = { i, t -> "$i-${t.name}" }) { _, task ->
                        DoneCard(
                            task = task,
                            selecting = selecting,
                            checked = task.name in selectedDone,
                            onClick = {
                                if (selecting) selectedDone = if (task.name in selectedDone) selectedDone - task.name else selectedDone + task.name
                                else openCompleted(ui, task)
                            },
                            onLongClick = {
                                if (!selecting) { selecting = true; selectedDone = setOf(task.name) }
                                else doneSheet = task
                            },
                            onOpen = { doneSheet = task },
                        )
                    }
                }
            } else if (tasks.isEmpty()) {
                // Shown on the active page once permission is granted and the engine has no tasks.
                EmptyState(
                    Icons.Rounded.CloudDownload,
                    "还没有下载任务",
                    "粘贴下载链接或分享链接即可开始下载，\n网盘、短视频等可通过插件解析",
                ) {
                    Button(onClick = { ui.go(Routes.CREATE) }) { Text("新建下载") }
                }
            } else {
                // The extra bottom padding keeps the last card scrollable above the FAB.
                LazyColumn(
                    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The summary is a separate item with a fixed key that no task name is
                    // expected to use, so it stays first and keeps its identity while tasks
                    // change.
                    item(key = "__summary") { SummaryCard(tasks) }
                    // 活跃任务一律显示在「下载中」下面，状态（下载中/已暂停/失败）由每条自身呈现。
                    items(tasks, key = { it.name }) { task ->
                        TaskCard(
                            task = task,
                            selecting = selecting,
                            checked = task.name in selected,
                            onClick = {
                                if (selecting) selected = if (task.name in selected) selected - task.name else selected + task.name
                                else toggle(ui, task)
                            },
                            onLongClick = {
                                if (!selecting) { selecting = true; selected = setOf(task.name) }
                                else menuFor = task.name
                            },
                            onToggle = { toggle(ui, task) },
                            onPlay = { play(ui, task) },
                        )
                    }
                }
            }
        }
    }

    // 进行中：单任务操作菜单（边下边播 / 暂停或继续 / 删除）。
    val menuTask = tasks.firstOrNull { it.name == menuFor }
    // menuTask is null both when no menu was requested and when the requested task is gone, so
    // deleted or finished tasks never leave a stale sheet open.
    if (menuTask != null) {
        ModalBottomSheet(onDismissRequest = { menuFor = null }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Text(menuTask.name, style = MaterialTheme.typography.titleSmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                // Stream-while-downloading is offered only when fileKind classifies the name as
                // video, the same test TaskCard uses for its play button.
                if (fileKind(menuTask.name) == FileKind.Video) {
                    SheetAction(Icons.Rounded.PlayCircle, "边下边播") {
                        menuFor = null
                        // A paused task only gets a toast here; unlike play(), this path does not
                        // resume the download.
                        if (menuTask.paused) ui.toast("当前任务处于暂停状态，请先开启下载再播放")
                        else play(ui, menuTask)
                    }
                }
                // The sheet offers pause for running tasks and resume for all others; failed tasks
                // get a retry label and icon but go through the same toggle call.
                if (menuTask.running) {
                    SheetAction(Icons.Rounded.Pause, "暂停下载") {
                        menuFor = null
                        DownloadEngine.pause(menuTask)
                    }
                } else {
                    // Every branch of this sheet sets menuFor to null before acting, so the sheet
                    // closes even when the action only shows a toast.
                    SheetAction(
                        if (menuTask.failed) Icons.Rounded.Refresh else Icons.Rounded.PlayArrow,
                        if (menuTask.failed) "重新下载" else "继续下载",
                    ) {
                        menuFor = null
                        toggle(ui, menuTask)
                    }
                }
                // Single deletion reuses the bulk delete API with a one-element name list, behind
                // the same confirmation dialog as bulk deletion.
                SheetAction(Icons.Rounded.Delete, "删除任务", MaterialTheme.colorScheme.error) {
                    menuFor = null
                    ui.confirm("删除后无法恢复，是否继续删除？", positive = "确定删除") {
                        DownloadEngine.delete(listOf(menuTask.name))
                    }
                }
            }
        }
    }

    // 已完成：操作半浮窗。
    doneSheet?.let { task ->
        ModalBottomSheet(onDismissRequest = { doneSheet = null }) {
            // Completed-file actions; each button clears doneSheet first, so the sheet is
            // dismissed before the open or delete flow runs.
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Text(task.name, style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 24.dp))
                // The displayed location is the task's path and name joined with a slash; DoneCard
                // instead reads the size through DownloadEngine.resolveFile.
                Text("保存位置: ${task.path}/${task.name}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                SheetAction(Icons.AutoMirrored.Rounded.OpenInNew, "打开文件") {
                    doneSheet = null
                    openCompleted(ui, task)
                }
                SheetAction(Icons.Rounded.Apps, "用其他应用打开") {
                    doneSheet = null
                    openCompletedWith(ui, task)
                }
                // Deleting from the sheet shows a toast only after the user confirms, matching the
                // bulk delete on the completed page.
                SheetAction(Icons.Rounded.Delete, "删除文件", MaterialTheme.colorScheme.error) {
                    doneSheet = null
                    ui.confirm("删除后将无法恢复，是否继续删除？") {
                        DownloadEngine.deleteCompleted(listOf(task))
                        ui.toast("已删除")
                    }
                }
            }
        }
    }
}

/** 顶部页切换：「下载中 n」/「已完成 n」。 */
@Composable
private fun PageSwitch(page: Int, running: Int, done: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    // Pill-shaped switch; the selected tab gets primary colours and the other stays transparent
    // over the container.
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.Top) {
            // The index from forEachIndexed is the page number passed to onChange, so the label
            // order fixes the mapping of 0 to active and 1 to completed.
            listOf("下载中" to running, "已完成" to done).forEachIndexed { idx, (label, count) ->
                val sel = page == idx
                val bg = if (sel) MaterialTheme.colorScheme.primary else Color.Transparent
                val fg = if (sel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
                // Both tabs get equal weight, so each takes half the width whatever its count
                // text.
                Surface(
                    modifier = Modifier.weight(1f).clip(CircleShape).clickable(enabled = enabled) { onChange(idx) },
                    shape = CircleShape,
                    color = bg,
                    contentColor = fg,
                ) {
                    Text("$label $count", modifier = Modifier.padding(vertical = 10.dp),
                        style = MaterialTheme.typography.labelLarge,
                        textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** 已完成任务卡片。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DoneCard(
    task: DownTask,
    selecting: Boolean,
    checked: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onOpen: () -> Unit,
) {
    // The badge kind comes from the file name only, not from its contents.
    val kind = fileKind(task.name)
    val bg = if (checked) MaterialTheme.colorScheme.secondaryContainer
    else MaterialTheme.colorScheme.surfaceContainerLow
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = bg) {
        Row(
            Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KindBadge(kind)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(task.name, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.CheckCircle, null, Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.tertiary)
                    Spacer(Modifier.width(4.dp))
                    // 从磁盘读取文件实际大小；读取失败按 0 处理。
                    val size = remember(task.path, task.name) {
                        // The size is read from disk once per path and name and cached by
                        // remember, so file deletions outside the app show up only when those keys
                        // change or the item is recomposed fresh; any exception reading it becomes
                        // 0.
                        runCatching { File(DownloadEngine.resolveFile(task.path, task.name)).length() }
                            .getOrDefault(0L)
                    }
                    // Both a missing file and a zero-length file give 0 here, so either case shows
                    // the file-no-longer-exists text.
                    Text(if (size > 0) "已下载完成 · ${Format.size(size)}" else "已下载完成 · 文件已不存在",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.width(8.dp))
            // In select mode the checkbox calls the same onClick as the card, so tapping either
            // one toggles selection the same way.
            if (selecting) {
                Checkbox(checked, { onClick() })
            } else {
                FilledTonalIconButton(onClick = onOpen) {
                    Icon(Icons.Rounded.Add, "操作")
                }
            }
        }
    }
}

/** 底部操作半浮窗的一项。 */
@Composable
fun SheetAction(
    icon: ImageVector,
    label: String,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) {
    // A transparent container lets the list item take the bottom sheet's colour; the tint is
    // applied to both the label and the icon.
    ListItem(
        headlineContent = { Text(label, color = tint) },
        leadingContent = { Icon(icon, null, tint = tint) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.combinedClickableCompat(onClick),
    )
}

/**
 * Wraps combinedClickable with only a click handler so that the experimental opt-in stays in this
 * one helper instead of SheetAction.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onClick: () -> Unit): Modifier =
    this.combinedClickable(onClick = onClick)

/** 顶部统计卡：实时速度 + 任务数量。 */
@Composable
private fun SummaryCard(tasks: List<DownTask>) {
    // Counts only tasks flagged running, so paused and failed tasks add to the total but not to
    // this figure.
    val running = tasks.count { it.running }
    // The speed shown is the sum of the speeds of running tasks; for example, 300 KB/s and 200
    // KB/s give 500 KB/s formatted by Format.speed.
    val speed = tasks.filter { it.running }.sumOf { it.speed }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.primaryContainer) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("当前速度", color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelMedium)
                Text(Format.speed(speed), color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
                Text("下载中 $running 个 · 共 ${tasks.size} 个任务",
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Rounded.Speed, null, Modifier.size(44.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.6f))
        }
    }
}

// 任务卡片：卡片形式 + 平滑展开进度详情。
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TaskCard(
    task: DownTask,
    selecting: Boolean,
    checked: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggle: () -> Unit,
    onPlay: () -> Unit,
) {
    // Used both for the badge and to decide whether the card shows a play button.
    val kind = fileKind(task.name)
    val bg = if (checked) MaterialTheme.colorScheme.secondaryContainer
    else MaterialTheme.colorScheme.surfaceContainerLow
    // animateContentSize smooths the height change when the progress details below appear or
    // disappear.
    Surface(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(20.dp),
        color = bg,
    ) {
        // Selection clicks are handled on the whole column, so tapping anywhere on the card, not
        // only the top row, follows onClick and onLongClick.
        Column(
            Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(14.dp)
        ) {
            // 顶行：图标 + 名称/状态 + 操作按钮
            Row(verticalAlignment = Alignment.CenterVertically) {
                KindBadge(kind)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(task.name, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(2.dp))
                    Text(statusText(task), style = MaterialTheme.typography.bodySmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        color = if (task.failed) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.width(8.dp))
                if (selecting) {
                    Checkbox(checked, { onClick() })
                } else {
                    // The direct play button exists only for video names and calls play, which
                    // does its own state checks.
                    if (kind == FileKind.Video) {
                        IconButton(onClick = onPlay) { Icon(Icons.Rounded.PlayArrow, "播放") }
                    }
                    // The same toggle handler is used for pause and for resume; only the icon and
                    // description change with task.running.
                    FilledTonalIconButton(onClick = onToggle) {
                        Icon(if (task.running) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            if (task.running) "暂停" else "开始")
                    }
                }
            }
            // 详情区域（仅下载中显示）：进度条 + 速度与已下载量。
            AnimatedVisibility(task.running && task.status == 1) {
                // Shown only when the task is running with status 1; the sibling block below
                // handles running with status 0, and any other state shows neither.
                Column {
                    Spacer(Modifier.height(10.dp))
                    // Progress is downloaded divided by total, clamped to the 0 to 1 range. For
                    // example, 50 of 200 gives 0.25, and an unknown total of 0 gives 0 instead of
                    // dividing by zero.
                    LinearProgressIndicator(
                        progress = {
                            if (task.total > 0) (task.downloaded.toFloat() / task.total).coerceIn(0f, 1f) else 0f
                        },
                        modifier = Modifier.fillMaxWidth(),
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row {
                        Text("下载中 ${Format.speed(task.speed)}", style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.width(10.dp))
                        Text("${Format.size(task.downloaded)}/${Format.size(task.total)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // 等待状态：已点击开始，正在连接服务器
            AnimatedVisibility(task.running && task.status == 0) {
                // An indeterminate bar, because no byte counts are shown for a running task that
                // has not reached status 1 yet.
                Column {
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/** 任务状态文案：失败 / 已暂停 / 下载中 / 连接中。 */
private fun statusText(task: DownTask): String = when {
    // Order matters: failure wins over paused, and paused wins over the status code, so a failed
    // task that is also paused shows the failure text.
    task.failed -> "资源可能被屏蔽，下载失败，请稍后重试"
    task.paused -> "已暂停"
    // Same speed and size figures as the expanded details, squeezed onto one ellipsized line under
    // the name.
    task.status == 1 -> "下载中 ${Format.speed(task.speed)}  " +
        "${Format.size(task.downloaded)}/${Format.size(task.total)}"
    else -> "连接服务器中..."
}

// ===== 操作 =====

/** 开始/停止：运行中→暂停，否则→(重新)交给引擎下载；使用移动数据时提示流量消耗。 */
private fun toggle(ui: UiHost, task: DownTask) {
    // A running task is only paused, and the return skips the resume and network warning below.
    if (task.running) { DownloadEngine.pause(task); return }
    // A non-null string returned by resume is shown to the user as a toast.
    DownloadEngine.resume(task)?.let { ui.toast(it) }
    // When Textutil.isWifi returns 1, a mobile-data warning is shown after resuming; any other
    // value shows nothing.
    if (Textutil.isWifi(ui.context) == 1)
        ui.toast("当前处于数据流量状态，请注意流量消耗")
}

/**
 * 边下边播：取引擎中的最新任务状态。
 * 失败、暂停或尚无可播放数据时给出提示。
 */
private fun play(ui: UiHost, task: DownTask) {
    // Re-reads the task from the engine by name, because the caller may pass a snapshot taken
    // before the latest update; if the task is gone, nothing happens.
    val t = DownloadEngine.tasks.value.firstOrNull { it.name == task.name } ?: return
    if (t.failed) { ui.toast("资源加载失败---暂时无法播放"); return }
    // A paused task is resumed rather than played, and the user is asked to tap play again once
    // data is flowing.
    if (t.paused) {   // 暂停状态：先恢复下载，并提示「请先开启下载后再点击播放」
        DownloadEngine.resume(t)?.let { ui.toast(it) }
        ui.toast("请先开启下载后再点击播放")
        return
    }
    // 尚未下载到数据：HTTP 任务直接提示；其余任务再查询引擎的已下载量，为 0 则提示。
    if (t.running && t.downloaded == 0L) {
        // HTTP tasks rely only on the downloaded field, so a zero count stops playback
        // immediately.
        if (t.http) { ui.toast("下载无速度暂不可播放，请等待有下载速度后播放"); return }
        // Other tasks ask XL for the live downloaded size by taskId; an exception counts as 0,
        // which blocks playback with the same message.
        if (runCatching { XL.info(t.taskId).mDownloadSize }.getOrDefault(0L) == 0L) {
            ui.toast("下载无速度暂不可播放，请等待有下载速度后播放")
            return
        }
    }
    // Only running tasks reach playback; a task that is neither failed, paused nor running gets no
    // feedback here.
    if (t.running) {
        val resolved = DownloadEngine.resolveFile(t.path, t.name)
        if (Textutil.isWifi(ui.context) == 1) ui.toast("当前处于数据流量状态，请注意流量消耗")
        // 非 HTTP 任务通过引擎的本地地址播放，HTTP 任务直接播放文件路径。
        val xlUrl = if (!t.http) XL.localUrl(resolved) else resolved
        // A null or empty address from XL.localUrl is treated as a load failure instead of being
        // passed to the internal player.
        if (!xlUrl.isNullOrEmpty()) ui.playInternal(t.name, xlUrl)
        else ui.toast("资源加载失败---暂时无法播放")
    }
}

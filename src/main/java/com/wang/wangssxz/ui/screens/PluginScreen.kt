package com.wang.wangssxz.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.plugin.PluginAction
import com.wang.wangssxz.plugin.PluginInfo
import com.wang.wangssxz.plugin.PluginItem
import com.wang.wangssxz.plugin.Plugins
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.Resolver
import com.wang.wangssxz.ui.StoragePermission
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.components.AppTopBar
import com.wang.wangssxz.ui.components.EmptyState
import kotlinx.coroutines.launch

/** 插件执行页：按 ui.pluginArgs 打开一个或多个插件，搜索（分页）或解析链接，文件夹可逐级进入。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PluginScreen() {
    val ui = LocalUi.current
    val focus = LocalFocusManager.current
    // Read once, like the other screens' arguments.
    val args = remember { ui.pluginArgs }
    val plugins = remember {
        args?.pluginIds.orEmpty().mapNotNull { id -> Plugins.list.value.firstOrNull { it.id == id && it.enabled } }
    }
    if (args == null || plugins.isEmpty()) {
        LaunchedEffect(Unit) { ui.toast("插件不可用"); ui.back() }
        return
    }
    val single = plugins.singleOrNull()
    val states = remember { plugins.map { RunState(it) } }
    val resolveMode = remember { mutableStateOf(args.resolveText.isNotEmpty() || single?.hasSearch == false) }
    val input = remember { mutableStateOf(args.resolveText.ifEmpty { args.keyword }) }
    val submitted = remember { mutableStateOf("") }
    val tab = remember { mutableIntStateOf(0) }
    val settingsFor = remember { mutableStateOf<PluginInfo?>(null) }
    val sheet = remember { mutableStateOf<Pair<String, List<Pair<String, PluginAction>>>?>(null) }

    // 带着关键词或链接进来时自动执行一次
    LaunchedEffect(Unit) {
        if (input.value.isNotBlank()) submit(ui, focus, states, tab, input, submitted, resolveMode)
    }
    val current = states[tab.intValue.coerceIn(0, states.size - 1)]
    // 在文件夹里时，返回键先回上一级
    BackHandler(enabled = current.stack.isNotEmpty()) { current.leave() }

    Scaffold(topBar = { AppTopBar(single?.name ?: "插件搜索", { ui.back() }) }) { padding ->
        PluginRunScreenContent(single, plugins, states, ui, resolveMode, input, focus, submitted, tab, settingsFor, sheet)(padding)
    }
    settingsFor.value?.let { PluginSettingsDialog(it) { settingsFor.value = null } }
    sheet.value?.let { (title, actions) ->
        ModalBottomSheet(onDismissRequest = { sheet.value = null }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                actions.forEach { (label, action) ->
                    SheetAction(actionIcon(action), label) {
                        sheet.value = null
                        runAction(ui, title, action)
                    }
                }
            }
        }
    }
}

/** 搜索 / 链接输入框。 */
@Composable
internal fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    icon: ImageVector,
    imeAction: ImeAction,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(icon, null) },
        trailingIcon = {
            if (query.isNotEmpty()) IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Rounded.Cancel, "清空") }
        },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }, onGo = { onSearch() }),
    )
}

/** 提交输入：搜索时所有能搜索的插件都搜，解析时所有能解析的插件都解析。 */
internal fun submit(
    ui: UiHost,
    focus: FocusManager,
    states: List<RunState>,
    tab: MutableIntState,
    input: MutableState<String>,
    submitted: MutableState<String>,
    resolveMode: MutableState<Boolean>,
) {
    val text = input.value.trim()
    val resolve = resolveMode.value
    if (text.isEmpty()) {
        ui.toast(if (resolve) "请粘贴要解析的链接" else "请输入关键词")
        return
    }
    focus.clearFocus()
    submitted.value = text
    val runnable = states.filter { if (resolve) it.plugin.hasResolve else it.plugin.hasSearch }
    if (runnable.isEmpty()) {
        ui.toast(if (resolve) "这个插件不能解析链接" else "这个插件不能搜索")
        return
    }
    runnable.forEach { it.run(ui, text, resolve) }
    // 当前页签的插件不能执行时，切到第一个能执行的
    if (states.getOrNull(tab.intValue) !in runnable) tab.intValue = states.indexOf(runnable[0])
}

/** 结果列表：加载中 / 出错 / 空 / 列表（到底自动翻页）。 */
@Composable
internal fun Results(
    state: RunState,
    resolving: Boolean,
    onRun: () -> Unit,
    onSettings: () -> Unit,
    onItem: (PluginItem) -> Unit,
) {
    val ui = LocalUi.current
    val listState = rememberLazyListState()
    val error = state.error
    // 插件抛出 LOGIN_REQUIRED:<登录项 id> 时，指向这个登录项
    val login = error?.let { Regex("LOGIN_REQUIRED:([A-Za-z0-9_-]+)").find(it)?.groupValues?.get(1) }
        ?.let { id -> state.plugin.logins.firstOrNull { it.id == id } }
    when {
        state.loading && state.items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        login != null -> EmptyState(Icons.Rounded.Lock, "需要登录", "登录“${login.name}”后才能使用“${state.plugin.name}”") {
            Button(onClick = { ui.openPluginLogin(state.plugin.id, login.id) }) { Text("去登录") }
        }
        error != null -> EmptyState(Icons.Rounded.ErrorOutline, "出错了", error) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onRun) { Text("重试") }
                if (state.plugin.settings.isNotEmpty()) OutlinedButton(onClick = onSettings) { Text("插件设置") }
            }
        }
        !state.searched -> EmptyState(
            if (resolving) Icons.Rounded.Link else Icons.Rounded.SearchOff,
            if (resolving) "粘贴链接后点键盘上的前往" else "输入关键词开始搜索",
        ) {
            if (state.plugin.settings.isNotEmpty()) OutlinedButton(onClick = onSettings) { Text("插件设置") }
        }
        state.items.isEmpty() && state.folderName.isEmpty() -> EmptyState(Icons.Rounded.SearchOff, "没有找到结果")
        else -> {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (state.folderName.isNotEmpty()) item(key = "__folder") { ResultsFolderHeader(state) }
                items(state.items.size) { i -> ResultsItemsContent(state.items, onItem, i) }
                if (state.loading) item(key = "__loading") {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
            // 翻页只用于搜索结果的根列表
            listState.OnReachEnd(state.hasMore && !state.loading && state.folderName.isEmpty()) { state.more(ui) }
        }
    }
}

/** 点结果：文件夹进入下一级；一个操作直接执行；多个操作弹出选择。 */
internal fun onItem(
    ui: UiHost,
    sheet: MutableState<Pair<String, List<Pair<String, PluginAction>>>?>,
    state: RunState,
    item: PluginItem,
) {
    when {
        item.folder -> {
            ui.showLoading("正在打开", item.title)
            ui.scope.launch {
                val children = runCatching { Plugins.detail(state.plugin, item) }
                ui.hideLoading()
                children.onSuccess { state.enter(item.title, it) }
                    .onFailure { ui.toast(it.message ?: "打开失败", true) }
            }
        }
        item.actions.isEmpty() -> ui.toast("这一项没有可用的操作")
        item.actions.size == 1 -> runAction(ui, item.title, item.actions[0])
        else -> sheet.value = item.title to item.actions.map { it.label to it }
    }
}

/** 执行一个插件操作：磁力交给解析，下载走 HTTP 下载，播放进播放器，网页进嗅探。 */
internal fun runAction(ui: UiHost, title: String, action: PluginAction) {
    when (action.type) {
        "magnet" -> Resolver.resolve(ui, action.url, fromPlugin = true)
        "download" -> {
            if (!Paths.hasStorage(ui.context)) {
                ui.toast("请授予读写权限，否则无法解析下载", true)
                StoragePermission.request?.invoke()
                return
            }
            val name = action.filename ?: title
            Resolver.askDownload(ui, name) {
                DownloadEngine.startHttp(action.url, name, action.headers, action.multiThread, action.hls)?.let { ui.toast(it) }
                ui.toast("任务已添加", true)
            }
        }
        "play" -> if (extOf(action.url) in AUDIO_EXTS) ui.playAudioUrl(title, action.url, action.headers)
            else ui.playInternal(title, action.url, action.headers)
        "browse" -> ui.openSniffer(action.url)
    }
}

private fun actionIcon(action: PluginAction): ImageVector = when (action.type) {
    "play" -> Icons.Rounded.PlayCircle
    "browse" -> Icons.AutoMirrored.Rounded.OpenInNew
    "magnet" -> Icons.Rounded.Link
    else -> Icons.Rounded.Download
}

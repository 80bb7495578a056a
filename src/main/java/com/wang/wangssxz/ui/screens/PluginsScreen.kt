package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.plugin.PluginInfo
import com.wang.wangssxz.plugin.Plugins
import com.wang.wangssxz.ui.DialogSpec
import com.wang.wangssxz.ui.InputSpec
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.PluginArgs
import com.wang.wangssxz.ui.Routes
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.components.EmptyState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 插件页：已装插件（启用、删除、设置、账号）、从网址导入、插件商店、跨插件搜索。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PluginsScreen() {
    val ui = LocalUi.current
    val focus = LocalFocusManager.current
    val list by Plugins.list
    val accountsFor = remember { mutableStateOf<PluginInfo?>(null) }
    val settingsFor = remember { mutableStateOf<PluginInfo?>(null) }
    var keyword by remember { mutableStateOf("") }
    val searchable = list.filter { it.enabled && it.hasSearch }

    fun search() {
        val text = keyword.trim()
        if (text.isEmpty()) { ui.toast("请输入关键词"); return }
        focus.clearFocus()
        ui.pluginArgs = PluginArgs(searchable.map { it.id }, keyword = text)
        ui.go(Routes.PLUGIN)
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("插件") }, actions = {
            IconButton(onClick = { askImportUrl(ui) }) { Icon(Icons.Rounded.Add, "从网址导入") }
            IconButton(onClick = { ui.go(Routes.PLUGIN_STORE) }) { Icon(Icons.Rounded.Storefront, "插件商店") }
        })
    }) { pad ->
        if (list.isEmpty()) {
            EmptyState(
                Icons.Rounded.Extension,
                "还没有安装插件",
                "插件可以搜索和解析网站里的资源，从插件商店安装，或从网址导入",
                Modifier.padding(pad),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { ui.go(Routes.PLUGIN_STORE) }) { Text("插件商店") }
                    OutlinedButton(onClick = { askImportUrl(ui) }) { Text("从网址导入") }
                }
            }
        } else {
            Column(Modifier.padding(pad).fillMaxSize()) {
                if (searchable.isNotEmpty()) {
                    SearchField(
                        query = keyword,
                        onQueryChange = { keyword = it },
                        placeholder = "在 ${searchable.size} 个插件里搜索",
                        icon = Icons.Rounded.Search,
                        imeAction = ImeAction.Search,
                        onSearch = { search() },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
                LazyColumn(
                    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(list.size, key = { list[it].id }) { i ->
                        PluginItemContent(list, ui, accountsFor, settingsFor)(this, i)
                    }
                }
            }
        }
    }
    settingsFor.value?.let { PluginSettingsDialog(it) { settingsFor.value = null } }
    accountsFor.value?.let { plugin -> PluginAccountsDialog(ui, plugin) { accountsFor.value = null } }
}

/** 一张插件卡片：名称、版本与说明，启用开关，设置 / 账号 / 删除。点卡片展开详情。 */
@Composable
internal fun PluginCardContent(
    plugin: PluginInfo,
    ui: UiHost,
    expanded: MutableState<Boolean>,
    accountsFor: MutableState<PluginInfo?>,
    settingsFor: MutableState<PluginInfo?>,
) {
    Column(Modifier.clickable { expanded.value = !expanded.value }.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(plugin.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "v${plugin.version}" + if (plugin.author.isNotEmpty()) " · ${plugin.author}" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = plugin.enabled, onCheckedChange = { Plugins.setEnabled(plugin.id, it) })
        }
        if (plugin.description.isNotEmpty()) {
            Text(
                plugin.description,
                style = MaterialTheme.typography.bodySmall,
                maxLines = if (expanded.value) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        if (expanded.value) {
            Text(
                "可访问：" + plugin.hosts.joinToString("、"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (plugin.settings.isNotEmpty()) {
                IconButton(onClick = { settingsFor.value = plugin }) { Icon(Icons.Rounded.Settings, "设置") }
            }
            if (plugin.logins.isNotEmpty()) {
                IconButton(onClick = { accountsFor.value = plugin }) { Icon(Icons.Rounded.ManageAccounts, "账号") }
                // accountsFor is read so that closing the accounts dialog, where logins change, recounts
                val logged = accountsFor.value.let { _ -> plugin.logins.count { Plugins.isLoggedIn(plugin, it) } }
                Text("已登录 $logged/${plugin.logins.size}", style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = {
                ui.confirm("删除插件“${plugin.name}”？它保存的设置和登录信息也会一并删除。", positive = "删除") {
                    Plugins.delete(plugin.id)
                    ui.toast("已删除")
                }
            }) { Icon(Icons.Rounded.Delete, "删除", tint = MaterialTheme.colorScheme.error) }
        }
    }
}

/** 插件声明的设置项：逐项编辑，保存时写入。 */
@Composable
internal fun PluginSettingsDialog(plugin: PluginInfo, onDismiss: () -> Unit) {
    val values = remember(plugin.id) { plugin.settings.map { mutableStateOf(Plugins.getSetting(plugin, it.key)) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${plugin.name} 设置") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                plugin.settings.forEachIndexed { i, s ->
                    OutlinedTextField(
                        value = values[i].value,
                        onValueChange = { values[i].value = it },
                        label = { Text(s.label) },
                        placeholder = { Text(s.hint) },
                        singleLine = true,
                        visualTransformation = if (s.secret) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                plugin.settings.forEachIndexed { i, s -> Plugins.setSetting(plugin, s.key, values[i].value) }
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 插件声明的登录项：未登录的去登录，已登录的可退出。 */
@Composable
private fun PluginAccountsDialog(ui: UiHost, plugin: PluginInfo, onDismiss: () -> Unit) {
    var version by remember { mutableStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${plugin.name} 账号") },
        text = {
            Column {
                plugin.logins.forEach { login ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // version is read so that a logout redraws the rows
                        val logged = version >= 0 && Plugins.isLoggedIn(plugin, login)
                        Text(login.name, Modifier.weight(1f))
                        Text(if (logged) "已登录" else "未登录", style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(8.dp))
                        if (logged) {
                            TextButton(onClick = { Plugins.logout(plugin, login); version++; ui.toast("已退出登录") }) { Text("退出登录") }
                        } else {
                            TextButton(onClick = { onDismiss(); ui.openPluginLogin(plugin.id, login.id) }) { Text("登录") }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** 输入插件地址，下载后导入。 */
private fun askImportUrl(ui: UiHost) {
    ui.show(DialogSpec(
        title = "从网址导入插件",
        message = "输入插件脚本（.js）的地址。请只导入你信任的插件。",
        input = InputSpec(hint = "https://example.com/plugin.js"),
        positive = "导入",
        negative = "取消",
        onInput = { url ->
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                ui.toast("网址必须以 http:// 或 https:// 开头")
            } else {
                ui.showLoading("正在下载插件")
                ui.scope.launch { downloadAndImportPlugin(ui, url) }
            }
        },
    ))
}

/** 检视插件脚本，确认后安装（同 id 即替换已装的）。 */
internal suspend fun importPlugin(ui: UiHost, script: String) {
    val info = try {
        Plugins.inspect(script)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        ui.toast("无法导入插件：${e.message ?: "脚本有误"}", true)
        return
    }
    val old = Plugins.list.value.firstOrNull { it.id == info.id }
    val message = buildString {
        append("${info.name} v${info.version}")
        if (info.author.isNotEmpty()) append("\n作者：${info.author}")
        if (info.description.isNotEmpty()) append("\n${info.description}")
        append("\n可访问：${info.hosts.joinToString("、")}")
        if (old != null) append("\n\n将替换已安装的“${old.name}” v${old.version}")
    }
    ui.confirm(message, title = if (old != null) "更新插件" else "安装插件", positive = if (old != null) "更新" else "安装") {
        Plugins.install(info, script)
        ui.toast("已安装“${info.name}”")
    }
}

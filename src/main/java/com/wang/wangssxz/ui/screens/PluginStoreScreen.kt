/*
 * Shows a plugin store that fetches every saved plugin source, lists its plugins, and installs or
 * updates them. The `reload` counter drives everything: bumping it after adding, removing or
 * refreshing makes the screen re-read `PluginSources.list()` and restart the fetch. `loadSource`
 * turns each source URL into a `SourceResult`, and it converts any failure into an error entry
 * instead of throwing. `compareVersion` checks each listed version against the installed plugin
 * with the same id to choose between Install, Update and a disabled Installed button.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.core.Http
import com.wang.wangssxz.plugin.Plugins
import com.wang.wangssxz.ui.DialogSpec
import com.wang.wangssxz.ui.InputSpec
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.components.AppTopBar
import com.wang.wangssxz.ui.components.EmptyState
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 让用户输入一个插件源地址；地址无法解析时提示，否则保存并回调 [onAdded]。 */
internal fun askAddSource(ui: UiHost, onAdded: () -> Unit) {
  ui.show(
      DialogSpec(
          title = "添加插件源",
          message = "输入插件源的地址（一个列出插件的 JSON 文件）。请只添加你信任的来源。",
          input = InputSpec(hint = "https://example.com/plugins/index.json"),
          positive = "添加",
          negative = "取消",
          onInput = { value ->
            val url = value.trim()
            if (url.toHttpUrlOrNull() == null) {
              // `toHttpUrlOrNull` returns null for anything that is not a well-formed http or
              // https URL, so nothing invalid is ever saved.
              ui.toast("网址必须以 http:// 或 https:// 开头")
            } else {
              // The source is saved before the callback runs, so a callback that bumps `reload`
              // re-reads a list that already contains it.
              PluginSources.add(url)
              onAdded()
            }
          }))
}

/**
 * 从 [url] 读出这个插件源的整份目录。
 *
 * 缺少 id 或文件地址的项会被跳过；相对地址按源文件自己的位置补全。
 */
internal suspend fun loadSource(url: String): SourceResult =
    runCatching {
          val root =
              Http.get(url).trim().let {
                // 也接受只列一个数组的简写。
                if (it.startsWith("[")) JSONObject().put("plugins", JSONArray(it)) else JSONObject(it)
              }
          val array =
              root.optJSONArray("plugins") ?: throw IllegalArgumentException("源里没有 plugins 列表")
          // If the source URL itself cannot be parsed, `base` is null, every `fileUrl` becomes
          // null, and all entries are skipped.
          val base = url.toHttpUrlOrNull()
          val plugins =
              (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val id = item.optString("id").trim()
                val fileUrl = base?.resolve(item.optString("url").trim())?.toString()
                // The blank check is needed because resolving an empty string returns the index
                // URL itself, which is not null.
                if (id.isEmpty() || fileUrl == null || item.optString("url").isBlank()) return@mapNotNull null
                RemotePlugin(
                    id = id,
                    name = item.optString("name").ifBlank { id },
                    version = item.optString("version").ifBlank { "1.0" },
                    author = item.optString("author"),
                    description = item.optString("description"),
                    url = fileUrl)
              }
          SourceResult(
              url = url,
              name = root.optString("name").ifBlank { base?.host ?: url },
              plugins = plugins,
              error = null)
        }
        .getOrElse {
          // Any thrown error ends up here. Parse errors and a missing list give the format
          // message, and everything else, such as network failures, gives the connection message.
          SourceResult(
              url = url,
              name = url.toHttpUrlOrNull()?.host ?: url,
              plugins = emptyList(),
              error =
                  when (it) {
                    is JSONException, is IllegalArgumentException -> "插件源格式不正确"
                    else -> "无法连接插件源"
                  })
        }

/**
 * 比较两个版本号：切出的每一段只取其中的数字，逐位相减，缺的位按 0 计。
 *
 * 结果大于 0 表示 [a] 更新。
 */
private fun compareVersion(a: String, b: String): Int {
  // Each dot-separated part keeps only its digits, so "2.0-beta" gives [2, 0] and "v3" gives [3].
  // A part with no digits counts as 0.
  val left = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
  val right = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
  // Missing parts count as 0, so "1.2" equals "1.2.0". Parts compare numerically, so for "1.10"
  // against "1.9" the second part gives 10 - 9 = 1, and "1.10" is newer.
  for (i in 0 until maxOf(left.size, right.size)) {
    val diff = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
    if (diff != 0) return diff
  }
  return 0
}

/** 下载并安装一个插件。 */
private fun installRemote(ui: UiHost, plugin: RemotePlugin) {
  ui.showLoading("正在下载插件", "")
  ui.scope.launch {
    val script = runCatching { Http.get(plugin.url) }
    // The loading dialog is hidden before the result is handled, whether the download worked or
    // failed.
    ui.hideLoading()
    // The downloaded text is passed to `importPlugin` only on success.
    script.onSuccess { importPlugin(ui, it) }
    if (script.isFailure) ui.toast("下载失败，请稍后再试")
  }
}

/** 插件商店：列出所有插件源里的插件，可安装或更新。 */
@Composable
fun PluginStoreScreen() {
  val ui = LocalUi.current
  var reload by remember { mutableIntStateOf(0) }
  var loading by remember { mutableStateOf(false) }
  var results by remember { mutableStateOf(emptyList<SourceResult>()) }
  // Keyed on `reload`, so the saved source list is re-read only when the counter changes, not on
  // every recomposition.
  val sources = remember(reload) { PluginSources.list() }
  // Maps installed plugins by id. If two share an id, `associateBy` keeps the last one.
  val installed = Plugins.list.value.associateBy { it.id }

  // A change to `reload` cancels the running fetch and starts a new one.
  LaunchedEffect(reload) {
    if (sources.isEmpty()) {
      // With no sources, results are cleared and `loading` is never set.
      results = emptyList()
      return@LaunchedEffect
    }
    loading = true
    // All sources are fetched concurrently. `awaitAll` keeps the order of `sources`, and because
    // `loadSource` returns errors as results, one bad source does not hide the others.
    results = coroutineScope { sources.map { async { loadSource(it) } }.awaitAll() }
    loading = false
  }

  // 已安装且源里有更高版本的插件数。
  val updates =
      results.sumOf { result ->
        result.plugins.count { plugin ->
          val local = installed[plugin.id]
          local != null && compareVersion(plugin.version, local.version) > 0
        }
      }

  Scaffold(
      topBar = {
        AppTopBar("插件商店", { ui.back() }) {
          // Refresh is disabled while a fetch is running.
          IconButton(onClick = { reload++ }, enabled = !loading) {
            Icon(Icons.Rounded.Refresh, contentDescription = "刷新")
          }
          IconButton(onClick = { askAddSource(ui) { reload++ } }) {
            Icon(Icons.Rounded.Add, contentDescription = "添加插件源")
          }
        }
      }) { padding ->
        if (sources.isEmpty()) {
          EmptyState(
              Icons.Rounded.Storefront,
              "还没有插件源",
              "添加一个插件源后，就能看到它提供的所有插件，并在这里安装和更新",
              Modifier.padding(padding)) {
                Button(onClick = { askAddSource(ui) { reload++ } }) {
                  Icon(Icons.Rounded.Add, contentDescription = "添加插件源")
                }
              }
        } else if (results.isEmpty() && loading) {
          Column(
              modifier = Modifier.padding(padding).fillMaxSize(),
              verticalArrangement = Arrangement.Center,
              horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
              }
        } else {
          LazyColumn(
              modifier = Modifier.padding(padding).fillMaxSize(),
              contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
                // The update count uses the same rule as the per-plugin button, so the banner and
                // the Update buttons agree.
                if (updates > 0) {
                  item("updates") {
                    Text("有 $updates 个插件可以更新", modifier = Modifier.padding(vertical = 8.dp))
                  }
                }
                for (result in results) {
                  // Keys are prefixed with the source URL, so one plugin id listed by two sources
                  // still gets distinct keys.
                  item("source-" + result.url) {
                    ListItem(
                        headlineContent = { Text(result.name) },
                        supportingContent = { Text(result.url) },
                        trailingContent = {
                          IconButton(
                              onClick = {
                                PluginSources.remove(result.url)
                                reload++
                              }) {
                                Icon(Icons.Rounded.Delete, contentDescription = "删除插件源")
                              }
                        })
                  }
                  // A failed source has an empty plugin list, so the error text takes priority
                  // over the "no plugins yet" message.
                  if (result.error != null || result.plugins.isEmpty()) {
                    item("empty-" + result.url) {
                      Text(
                          result.error ?: "这个源里还没有插件",
                          modifier = Modifier.padding(horizontal = 16.dp))
                    }
                  }
                  for (plugin in result.plugins) {
                    item(result.url + "#" + plugin.id) {
                      val local = installed[plugin.id]
                      ListItem(
                          headlineContent = { Text("${plugin.name} ${plugin.version}") },
                          supportingContent = { Text(plugin.description.ifBlank { plugin.author }) },
                          trailingContent = {
                            when {
                              // Plugins are matched to installed ones by id only, whichever source
                              // installed them.
                              local == null ->
                                  Button(onClick = { installRemote(ui, plugin) }) { Text("安装") }
                              // The update button appears only when the remote version is strictly
                              // newer. An equal or newer local version falls to the disabled
                              // Installed button.
                              compareVersion(plugin.version, local.version) > 0 ->
                                  Button(onClick = { installRemote(ui, plugin) }) { Text("更新") }
                              else -> TextButton(onClick = {}, enabled = false) { Text("已安装") }
                            }
                          })
                    }
                  }
                }
              }
        }
      }
}

package com.wang.wangssxz.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.wang.wangssxz.plugin.PluginInfo
import com.wang.wangssxz.plugin.PluginItem
import com.wang.wangssxz.plugin.Plugins
import com.wang.wangssxz.ui.UiHost
import kotlinx.coroutines.launch

/** 单个插件执行页的状态：分页、加载、错误、文件夹导航 */
internal class RunState(val plugin: PluginInfo) {
    val items = mutableStateListOf<PluginItem>()
    var query by mutableStateOf("")
    var page by mutableIntStateOf(1)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var hasMore by mutableStateOf(false)
    var searched by mutableStateOf(false)      // 是否执行过搜索
    val stack = mutableStateListOf<Pair<String, List<PluginItem>>>() // 文件夹导航栈，空 = 根列表
    var folderName by mutableStateOf("")       // 当前文件夹名（空 = 根列表）

    /** 重新加载（resolve=true 走详情 resolve） */
    fun run(ui: UiHost, text: String, resolve: Boolean) {
        query = text
        page = 1
        items.clear()
        stack.clear()
        folderName = ""
        error = null
        searched = true
        load(ui, resolve)
    }

    /** 进入文件夹：当前列表压栈，展示子项 */
    fun enter(name: String, children: List<PluginItem>) {
        // toList() snapshots the current items, so clearing items below does not empty the saved
        // parent list.
        stack.add(folderName to items.toList())
        folderName = name
        items.clear()
        items.addAll(children)
        hasMore = false
    }

    /** 返回上级文件夹（还原列表） */
    fun leave() {
        val (name, list) = stack.removeLastOrNull() ?: return
        folderName = name
        items.clear()
        items.addAll(list)
    }

    fun more(ui: UiHost) {
        // Blocks a second request while one is running, and stops paging after an empty page.
        if (!loading && hasMore) {
            page++
            load(ui, false)
        }
    }

    private fun load(ui: UiHost, resolve: Boolean) {
        loading = true
        // Captured before launching so the result can be matched against the query that produced
        // it.
        val q = query
        ui.scope.launch {
            val result = runCatching {
                if (resolve) Plugins.resolve(plugin, q) else Plugins.search(plugin, q, page)
            }
            // Only the query is compared, so a late page result for the same query is still
            // appended. A discarded result leaves loading for the newer request to clear.
            if (q != query) return@launch // 期间查询已变，丢弃过期结果
            loading = false
            result.onSuccess { newItems ->
                // 详情不分页；搜索空结果视为无更多
                hasMore = if (resolve) false else newItems.isNotEmpty()
                items.addAll(newItems)
            }.onFailure { e ->
                hasMore = false
                // The error text replaces the list only when nothing is shown. Otherwise existing
                // items stay and a toast appears.
                if (items.isEmpty()) error = e.message ?: "插件执行出错" else ui.toast(e.message ?: "加载失败")
            }
        }
    }
}

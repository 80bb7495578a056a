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
    private var rootHasMore = false            // 在文件夹里时，根列表是否还有下一页
    private var request = 0                    // 最新一次加载的序号，旧序号的结果作废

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
        if (stack.isEmpty()) rootHasMore = hasMore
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
        if (stack.isEmpty()) hasMore = rootHasMore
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
        // Captured before launching, with the request's number, so the result can be matched
        // against the request that produced it.
        val q = query
        val id = ++request
        ui.scope.launch {
            val result = runCatching {
                if (resolve) Plugins.resolve(plugin, q) else Plugins.search(plugin, q, page)
            }
            // Only the latest request's result is kept, so a search submitted again while its
            // first run still loads is not appended twice. A discarded result leaves loading for
            // the newer request to clear.
            if (id != request) return@launch // 期间已有新的加载，丢弃过期结果
            loading = false
            result.onSuccess { newItems ->
                // 详情不分页；搜索空结果视为无更多
                val more = if (resolve) false else newItems.isNotEmpty()
                // Results belong to the root list: if a folder was entered meanwhile, they are
                // added to the root list saved at the bottom of the stack.
                if (stack.isEmpty()) { hasMore = more; items.addAll(newItems) }
                else { rootHasMore = more; stack[0] = stack[0].first to stack[0].second + newItems }
            }.onFailure { e ->
                if (stack.isEmpty()) hasMore = false else rootHasMore = false
                // The error text replaces the list only when nothing is shown. Otherwise existing
                // items stay and a toast appears.
                if (items.isEmpty()) error = e.message ?: "插件执行出错" else ui.toast(e.message ?: "加载失败")
            }
        }
    }
}

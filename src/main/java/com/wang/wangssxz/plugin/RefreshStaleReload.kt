/*
 * Switches to the main dispatcher before clearing the refreshing flag and reloading the plugin
 * list.
 */
package com.wang.wangssxz.plugin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 回主线程结束"刷新中"状态并重新加载列表。
internal suspend fun refreshStaleReload() {
    withContext(Dispatchers.Main) {
        Plugins.refreshing = false
        Plugins.reload()
    }
}

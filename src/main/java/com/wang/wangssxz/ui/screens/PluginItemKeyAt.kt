/*
 * Adapts a per-plugin key function to an index-based key lookup over a fixed list.
 */
package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.plugin.PluginInfo

private class PluginItemKeyAt(
    private val key: (PluginInfo) -> Any,
    private val items: List<PluginInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.plugin.PluginItem

// Maps a list index to the key produced by the given key function for that item.
internal class ResultsItemsKey(
    private val key: (Int, PluginItem) -> Any,
    private val items: List<PluginItem>,
) : (Int) -> Any {
    /**
     * index must be valid for items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

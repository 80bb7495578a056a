package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.plugin.PluginItem

// No content type is used; the item is still read so a bad index fails the same way.
internal class ResultsItemsContentType(
    private val items: List<PluginItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is discarded; this read only enforces the index bound.
        items[index]
        return null
    }
}

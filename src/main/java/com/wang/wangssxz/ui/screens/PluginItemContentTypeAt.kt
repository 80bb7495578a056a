/*
 * Adapts a per-plugin content-type function to the index-based lookup a lazy list expects.
 */
package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.plugin.PluginInfo

private class PluginItemContentTypeAt(
    private val contentType: (PluginInfo) -> Any?,
    private val items: List<PluginInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

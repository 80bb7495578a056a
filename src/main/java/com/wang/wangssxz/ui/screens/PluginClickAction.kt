/*
 * Binds one plugin item to a click callback as a no-argument function.
 */
package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.plugin.PluginItem

private class PluginClickAction(
    private val onClick: (PluginItem) -> Unit,
    private val item: PluginItem
) : () -> Unit {
    override fun invoke() {
        onClick(item)
    }
}

/*
 * Renders one row of a lazy plugin list as a rounded card. The plugin is looked up by index, and
 * the card is filled by PluginCardContent. The two shared selection states are handed down
 * unchanged.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.plugin.PluginInfo
import com.wang.wangssxz.ui.UiHost

internal class PluginItemContent(
    private val items: List<PluginInfo>,
    private val ui: UiHost,
    private val accountsFor: MutableState<PluginInfo?>,
    private val settingsFor: MutableState<PluginInfo?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val plugin = items[index]
        // Each row starts collapsed and keeps its expansion across recompositions of that row.
        val expanded = remember { mutableStateOf(false) }
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
            PluginCardContent(plugin, ui, expanded, accountsFor, settingsFor)
        }
    }
}

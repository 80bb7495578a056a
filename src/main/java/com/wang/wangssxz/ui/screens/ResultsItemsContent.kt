/*
 * Looks up the item at the given index and draws its row inside a full-width card with 18dp
 * rounded corners; clicks are forwarded unchanged to the row.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.plugin.PluginItem

// One result card in the lazy list.
@Composable
internal fun LazyItemScope.ResultsItemsContent(
    items: List<PluginItem>,
    onClick: (PluginItem) -> Unit,
    index: Int,
) {
    // The index must satisfy 0 <= index < items.size; otherwise the list lookup throws before
    // anything is drawn.
    val item = items[index]
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.fillMaxWidth(),
    ) {
        PluginItemRowContent(onClick, item)
    }
}

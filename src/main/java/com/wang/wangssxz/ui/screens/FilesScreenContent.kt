/*
 * Draws the file list screen: a scrollable row of category chips above either an empty-state
 * message or a lazy list of item cards. The class keeps no state of its own; the filter index,
 * selection mode, selected set, sheet target and added set all live in caller-owned state holders.
 * Because these holders are read during composition, changing any of them recomposes the screen.
 * `shown` is drawn exactly as given and is never derived from `all` here. Each card hands
 * rendering and tap handling to FilesItemContent, passing the same holders so changes made inside
 * a row show up in this list.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.ui.FilesArgs
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.components.ChipLabel
import com.wang.wangssxz.ui.components.EmptyState

internal class FilesScreenContent(
    private val all: List<BtItem>,
    private val shown: List<BtItem>,
    private val ui: UiHost,
    private val filter: MutableIntState,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Int>>,
    private val sheetFor: MutableState<BtItem?>,
    private val added: MutableState<Set<Int>>,
    private val args: FilesArgs
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            // The chips hide only when there are no items at all, so a category with no matches
            // still shows the chips for switching back.
            if (all.isNotEmpty()) {
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(
                            horizontal = 16.dp
                        ), horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The chip's position is the value stored in the filter, so reordering these
                    // labels changes which category each stored number selects. Picking a chip
                    // also leaves selection mode.
                    listOf("全部", "视频", "图片", "压缩包", "其他").forEachIndexed { i, label ->
                        FilterChip(selected = filter.intValue == i, onClick = {
                            filter.intValue = i; exitSelection(selecting, selected)
                        }, label = { ChipLabel(label) })
                    }
                }
            }
            if (shown.isEmpty()) {
                // The message tells an empty source list apart from a filter that matched nothing.
                EmptyState(
                    Icons.Rounded.SearchOff,
                    if (all.isEmpty()) "未找到文件内容" else "此分类下没有文件"
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by the item's index field rather than list position, so a row
                    // keeps its identity when filtering shifts positions. Compose requires these
                    // keys to be unique within `shown`.
                    items(shown.size, key = { i -> shown[i].index }) { i ->
                        val f = shown[i]
                        // The selected set holds index field values, the same values used as row
                        // keys.
                        val isSel = f.index in selected.value
                        Surface(
                            Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color =
                                if (isSel) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow
                        ) {
                            // Builds the item content and calls it at once within this
                            // composition.
                            FilesItemContent(f, isSel, selecting, selected, sheetFor, ui, added, args)()
                        }
                    }
                }
            }
        }
    }
}

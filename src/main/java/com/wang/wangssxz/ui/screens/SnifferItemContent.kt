package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.wang.wangssxz.ui.UiHost

/** LazyColumn content lambda for the sniffed list. */
internal class SnifferItemContent(
    private val items: List<Sniffed>,
    private val ui: UiHost,
    private val pageTitleState: MutableState<String>,
    private val showList: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Reading the state here recomposes the row when the title changes.
        val headerTitle = pageTitleState.value
        // remember keeps one HideSnifferList per row, bound to the first showList it saw.
        SniffedRow(ui, item, i, headerTitle, remember { HideSnifferList(showList) })
    }
}

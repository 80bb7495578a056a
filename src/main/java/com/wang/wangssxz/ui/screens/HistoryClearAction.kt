package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.wang.wangssxz.ui.UiHost

internal class HistoryClearAction(
    private val list: List<HistoryItem>,
    private val ui: UiHost,
    private val reload: MutableIntState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        with(scope) {
            // The delete button is shown only when there is history to clear.
            if (list.isNotEmpty()) IconButton(
                onClick = {
                    confirmClear(ui, scope, list, reload)
                },
                content = {
                    Icon(Icons.Default.Delete, null)
                },
            )
        }
    }

    /**
     * Nothing is deleted until the user accepts the confirmation dialog.
     */
    private fun confirmClear(host: UiHost, scope: RowScope, list: List<HistoryItem>, state: MutableIntState) = host.confirm(
        message = "历史记录清除后将无法恢复，是否继续清除？",
        positive = "确定清除",
        onPositive = {
            clearHistory(host, scope, list, state)
        },
    )

    private fun clearHistory(host: UiHost, scope: RowScope, list: List<HistoryItem>, state: MutableIntState) {
        // An exception stops the loop, so later files stay on disk, and the toast reports an
        // error; so does a file that delete() leaves on disk.
        val result = runCatching {
            check(list.map { item -> item.file.delete() }.all { it })
        }
        host.toast(if (result.isSuccess) "清除成功" else "清除出现错误", true)
        // Bumping the counter makes the history list reload
        state.intValue++
    }
}

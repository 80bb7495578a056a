/*
 * Shows a one-line banner in a lazy list item stating how many plugins can be updated, in the
 * theme's primary color.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 更新提示横幅（显示可更新的插件数量）。
 */
internal class UpdateCountItem(
    private val updates: Int,
) {
    context(scope: LazyItemScope)
    @Composable
    operator fun invoke() {
        Text(
            text = "有 $updates 个插件可以更新",
            modifier = with(scope) { Modifier.padding(start = 8.dp, top = 4.dp) },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

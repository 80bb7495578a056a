/*
 * Supplies two app bar icons, refresh and add, that both end by incrementing the caller's shared
 * reload counter. Refresh is disabled while the loading flag is true, so a reload cannot be
 * requested mid-load. Add stays enabled.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.wang.wangssxz.ui.UiHost

internal class AppBarActions(
    private val ui: UiHost,
    private val reload: MutableIntState,
    private val loading: MutableState<Boolean>,
) {

    /**
     * The RowScope context means invoke can only be called from inside a row, such as an actions
     * slot.
     */
    context(_: RowScope)
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { reload.intValue += 1 },
            enabled = !loading.value,
            content = { Icon(Icons.Outlined.Refresh, contentDescription = null) }
        )
        IconButton(
            onClick = {
                askAddSource(ui) { reload.intValue += 1 }
            },
            content = { Icon(Icons.Outlined.Add, contentDescription = null) }
        )
    }

}

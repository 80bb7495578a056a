/*
 * Draws one favorite as a clickable row for a lazy list: invoke takes an index, shows that
 * favorite's name and formatted time, and a click puts the favorite into sheetFor so a sheet can
 * show it.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.wang.wangssxz.core.Favorite
import java.text.SimpleDateFormat
import java.util.Date

class FavoritesItemContent(
    private val items: List<Favorite>,
    private val format: SimpleDateFormat,
    private val sheetFor: MutableState<Favorite?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // The time is wrapped in Date, so it is read as milliseconds since the epoch.
        RowCard(
            item.name,
            format.format(Date(item.time)),
            {
                Icon(Icons.Default.MoreVert, null)
            },
            onClick = {
                sheetFor.value = item
            },
        )
    }
}

/*
 * A click handler that stores its history item in sheetFor, the sheet's target.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.runtime.MutableState

internal class HistorySheetOpen(
    private val item: HistoryItem,
    private val sheetFor: MutableState<HistoryItem?>,
) : () -> Unit {
    override fun invoke() {
        sheetFor.value = item
    }
}

/*
 * Builds a row key by passing the index and its history item to key.
 */
package com.wang.wangssxz.ui.screens

internal class HistoryItemKey(
    private val key: (Int, HistoryItem) -> Any,
    private val items: List<HistoryItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

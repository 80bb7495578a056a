/*
 * Gives every history row a null content type, one shared type.
 */
package com.wang.wangssxz.ui.screens

internal class HistoryItemContentType(private val items: List<HistoryItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

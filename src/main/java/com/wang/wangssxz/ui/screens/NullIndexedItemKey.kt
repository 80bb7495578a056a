/*
 * Yields null for any in-range index; reading items first makes other indexes throw.
 */
package com.wang.wangssxz.ui.screens

class NullIndexedItemKey(
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * Adapts an index-and-item key function so it can be called with an index alone.
 */
package com.wang.wangssxz.ui.screens

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}

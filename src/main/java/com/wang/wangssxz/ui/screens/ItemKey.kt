package com.wang.wangssxz.ui.screens

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // index must be a valid index into items. The element found there is passed to key.
        return key(items[index])
    }
}

package com.wang.wangssxz.ui.screens

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Returns the content type of the element at index. An out-of-range index throws.
        return contentType(items[index])
    }
}

/*
 * Maps an index to contentType applied to the item at that index.
 */
package com.wang.wangssxz.ui.screens

class FilesItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Content-type function that returns null for any item it is given.
 */
package com.wang.wangssxz.ui.screens

object FilesItemsNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

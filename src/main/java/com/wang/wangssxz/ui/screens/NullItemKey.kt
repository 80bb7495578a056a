/*
 * Key function that ignores its item and always returns null.
 */
package com.wang.wangssxz.ui.screens

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

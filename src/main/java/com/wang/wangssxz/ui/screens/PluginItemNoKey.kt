/*
 * A function object that ignores its argument and always returns null.
 */
package com.wang.wangssxz.ui.screens

private object PluginItemNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}

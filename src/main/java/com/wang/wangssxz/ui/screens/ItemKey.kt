package com.wang.wangssxz.ui.screens

import kotlin.jvm.internal.Lambda

class ItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? {
        // p1 must be a valid index into items. The element found there is passed to key.
        return key.invoke(items[p1])
    }
}

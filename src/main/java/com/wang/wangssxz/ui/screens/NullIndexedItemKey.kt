package com.wang.wangssxz.ui.screens

import kotlin.jvm.internal.Lambda

class NullIndexedItemKey(
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? {
        // The element is still read, so an out-of-range index throws before null is returned.
        val any = items[p1]
        return null
    }
}

package com.wang.wangssxz.ui.screens

import kotlin.jvm.internal.Lambda

class IndexedItemKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<*>
) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(p1: Int): Any {
        // Key receives both the index and the element, and its result must not be null.
        return key.invoke(p1, items[p1])
    }
}

package com.wang.wangssxz.ui.screens

import kotlin.jvm.internal.Lambda

class ItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? {
        // Returns the content type of the element at p1. An out-of-range index throws.
        return contentType.invoke(items[p1])
    }
}

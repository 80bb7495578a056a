package com.wang.wangssxz.ui.screens

import kotlin.jvm.internal.Lambda

object NullItemKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Always returns null, so the lazy list falls back to keying each item by its position.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}

package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class EvaluateResultConverter4(private val js: QuickJs) : (Any) -> Any? {
    /**
     * Converts an evaluated value to Kotlin using its runtime type.
     */
    override fun invoke(it: Any): Any? = js.typeConverters.convert(it, typeOfInstance(js.typeConverters, it), typeOf<Any?>())
}

package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

/**
 * Both arguments pass through toString(), so a JS null becomes the text "null"; fewer than two
 * arguments throws before Plugins.select runs.
 */
class SelectBinding<R>(private val js: QuickJs) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any? {
        val converter = js.typeConverters
        val result = Plugins.select(args[0].toString(), args[1].toString())
        // Values the runtime converts itself go back unchanged; anything else goes through the
        // type converters into a JsObject.
        return if (canConvertReturnInternally(result)) result
        else converter.convert(result, typeOfInstance(converter, result), typeOf<JsObject>())
    }
}

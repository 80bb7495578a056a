package com.wang.wangssxz.plugin

import android.util.Log
import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class LogBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any? {
        val converter = js.typeConverters
        // Only the first argument is logged, and "null" is logged when there is none. A missing
        // plugin shows as "?".
        Log.d("Plugin", "${plugin?.id ?: "?"}: ${args.firstOrNull()}")
        val result = ""
        return if (canConvertReturnInternally(result)) result
        else converter.convert(result, typeOfInstance(converter, result), typeOf<JsObject>())
    }
}

package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class StoragePutBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any? {
        val converter = js.typeConverters
        // Stored values are truncated to 100000 characters
        plugin?.let {
            // Without a plugin nothing is stored, yet the call still returns "" as if it
            // succeeded.
            Plugins.storage(it).edit().putString(args[0].toString(), args[1].toString().take(100_000)).apply()
        }
        // Returns "" in every case, so scripts get no sign of whether storage happened.
        val result = ""
        return if (canConvertReturnInternally(result)) result
        else converter.convert(result, typeOfInstance(converter, result), typeOf<JsObject>())
    }
}

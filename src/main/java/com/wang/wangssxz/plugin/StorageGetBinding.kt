package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class StorageGetBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any? {
        val converter = js.typeConverters
        // Both a missing plugin and a missing key read back as "", so scripts cannot tell them
        // apart.
        val result = plugin?.let { Plugins.storage(it).getString(args[0].toString(), "") ?: "" } ?: ""
        return if (canConvertReturnInternally(result)) result
        else converter.convert(result, typeOfInstance(converter, result), typeOf<JsObject>())
    }
}

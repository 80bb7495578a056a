package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import org.json.JSONObject
import kotlin.reflect.typeOf

class WebSniffBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : AsyncFunctionBinding {
    override suspend fun invoke(args: Array<Any?>): R? {
        val tc = js.typeConverters
        // No plugin means no network access: the call throws before reading options.
        if (plugin == null) {
            throw PluginException("此处不能访问网络")
        }
        // The first argument must be JSON object text; a missing or null argument means "{}".
        val options = args.firstOrNull()?.toString() ?: "{}"
        val optionsJO = JSONObject(options)
        val result = Plugins.webSniff(plugin, optionsJO)
        return (if (canConvertReturnInternally(result))
            result else tc.convert(result, typeOfInstance(tc, result), typeOf<JsObject>())) as R
    }
}

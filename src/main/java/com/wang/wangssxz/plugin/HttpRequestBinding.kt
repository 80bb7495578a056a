package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import org.json.JSONObject
import kotlin.reflect.typeOf

class HttpRequestBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : AsyncFunctionBinding {
    override suspend fun invoke(args: Array<Any?>): R? {
        val tc = js.typeConverters
        // Without a plugin, every call throws PluginException before any options are parsed.
        if (plugin == null) {
            throw PluginException("此处不能访问网络")
        }
        // A missing first argument becomes an empty options object; text that is not a JSON object
        // makes JSONObject throw.
        val options = args.firstOrNull()?.toString() ?: "{}"
        val optionsJO = JSONObject(options)
        val result = Plugins.httpRequest(plugin, optionsJO)
        return (if (canConvertReturnInternally(result))
            result else tc.convert(result, typeOfInstance(tc, result), typeOf<JsObject>())) as R
    }
}

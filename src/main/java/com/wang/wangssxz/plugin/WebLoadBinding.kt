package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import org.json.JSONObject
import kotlin.reflect.typeOf

class WebLoadBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : AsyncFunctionBinding {
    override suspend fun invoke(args: Array<Any?>): R? {
        val tc = js.typeConverters
        // Without a plugin, calls fail with PluginException before options are parsed.
        if (plugin == null) {
            throw PluginException("此处不能访问网络")
        }
        // A missing or null first argument is treated as "{}", so webDownload receives empty
        // options.
        val options = args.firstOrNull()?.toString() ?: "{}"
        val optionsJO = JSONObject(options)
        val result = Plugins.webLoad(plugin, optionsJO)
        // Results the engine can return directly pass through; anything else is converted to a
        // JsObject.
        return (if (canConvertReturnInternally(result))
            result else tc.convert(result, typeOfInstance(tc, result), typeOf<JsObject>())) as R
    }
}

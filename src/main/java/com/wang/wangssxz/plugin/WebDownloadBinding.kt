package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import org.json.JSONObject
import kotlin.reflect.typeOf

class WebDownloadBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : AsyncFunctionBinding {
    override suspend fun invoke(args: Array<Any?>): R? {
        val tc = js.typeConverters
        // Calls made without a plugin fail with PluginException.
        if (plugin == null) {
            throw PluginException("此处不能访问网络")
        }
        val options = args.firstOrNull()?.toString() ?: "{}"
        val optionsJO = JSONObject(options)
        val result = Plugins.webDownload(plugin, optionsJO)
        return (if (canConvertReturnInternally(result))
            result else tc.convert(result, typeOfInstance(tc, result), typeOf<JsObject>())) as R
    }
}

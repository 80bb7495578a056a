package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class LogoutBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : FunctionBinding {
    override fun invoke(args: Array<Any?>): R? {
        val tc = js.typeConverters
        val key = args.firstOrNull()?.toString() ?: ""
        // Only ids declared in plugin.logins are removed, so scripts cannot delete other "login."
        // entries through this binding.
        if (plugin != null && plugin.logins.any { it.id == key }) {
            Plugins.storage(plugin).edit().remove("login."+ key).apply()
        }
        // Returns "" whether or not anything was removed.
        val result = ""
        return (if (canConvertReturnInternally(result))
            result else tc.convert(result, typeOfInstance(tc, result), typeOf<JsObject>())) as R?
    }
}

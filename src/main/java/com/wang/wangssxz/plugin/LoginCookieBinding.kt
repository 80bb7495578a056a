package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

/**
 * Synchronous, unlike the network bindings.
 */
class LoginCookieBinding<R>(private val js: QuickJs, private val plugin: PluginInfo?) : FunctionBinding {
    override fun invoke(args: Array<Any?>): R? {
        val tc = js.typeConverters
        val key = args.firstOrNull()?.toString() ?: ""
        // Keys not declared in the plugin's logins, and calls without a plugin, get "" instead of
        // reaching Plugins.loginCookie.
        val cookie = if (plugin == null || plugin.logins.none { it.id == key })
            "" else Plugins.loginCookie(plugin, key)
        return (if (canConvertReturnInternally(cookie)) cookie else
            tc.convert(cookie, typeOfInstance(tc, cookie), typeOf<JsObject>())) as R
    }
}

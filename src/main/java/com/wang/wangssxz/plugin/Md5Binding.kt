package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import java.security.MessageDigest
import kotlin.reflect.typeOf

class Md5Binding<R>(private val js: QuickJs) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any? {
        val converter = js.typeConverters
        val digest = MessageDigest.getInstance("MD5")
        // UTF-8 bytes are hashed, and each of the 16 digest bytes becomes two lowercase hex
        // digits, giving 32 characters.
        val result = digest.digest(args[0].toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        return if (canConvertReturnInternally(result)) result
        else converter.convert(result, typeOfInstance(converter, result), typeOf<JsObject>())
    }
}

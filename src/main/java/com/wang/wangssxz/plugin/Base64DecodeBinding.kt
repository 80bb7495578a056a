package com.wang.wangssxz.plugin

import android.util.Base64
import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class Base64DecodeBinding<R>(private val js: QuickJs) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any? {
        val converter = js.typeConverters
        // Invalid input decodes to an empty string
        val result = runCatching {
            // The argument lookup sits inside runCatching, so a missing argument also yields "".
            // Decoded bytes are read as UTF-8.
            String(Base64.decode(args[0].toString(), Base64.DEFAULT))
        }.getOrDefault("")
        return if (canConvertReturnInternally(result)) result
        else converter.convert(result, typeOfInstance(converter, result), typeOf<JsObject>())
    }
}

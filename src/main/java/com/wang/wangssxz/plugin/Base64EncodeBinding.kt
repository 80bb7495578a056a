package com.wang.wangssxz.plugin

import android.util.Base64
import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class Base64EncodeBinding<R>(private val js: QuickJs) : FunctionBinding {
    override fun invoke(args: Array<Any?>): Any? {
        val converter = js.typeConverters
        // UTF-8 bytes, with NO_WRAP keeping the output on one line, so "hi" encodes to "aGk=".
        val result = Base64.encodeToString(args[0].toString().toByteArray(), Base64.NO_WRAP)
        return if (canConvertReturnInternally(result)) result
        else converter.convert(result, typeOfInstance(converter, result), typeOf<JsObject>())
    }
}

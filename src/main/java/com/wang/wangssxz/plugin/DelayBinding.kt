package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlinx.coroutines.delay
import kotlin.ranges.coerceIn
import kotlin.reflect.typeOf

/**
 * Always resolves to an empty string after the wait.
 */
class DelayBinding<R>(private val js: QuickJs) : AsyncFunctionBinding {
    override suspend fun invoke(args: Array<Any?>): R? {
        val tc = js.typeConverters
        // delay in milliseconds, clamped to 0..5000
        val dt = (args.firstOrNull()?.toString()?.toLongOrNull() ?: 0L).coerceIn(0L, 5000L)
        delay(dt)
        val result = ""
        return (if (canConvertReturnInternally(result))
            result else tc.convert(result, typeOfInstance(tc, result), typeOf<JsObject>())) as R
    }
}

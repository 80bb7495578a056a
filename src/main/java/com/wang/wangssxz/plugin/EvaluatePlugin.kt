package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 执行一次插件调用。
 *
 * @param plugin 调用它的插件，绑定宿主 API 时使用；可为 null。
 * @param script 插件源码。
 * @param async true 时等待表达式的 Promise 结果；false 时直接返回表达式的值。
 * @param expression 要执行的 JS 表达式。
 */
internal suspend fun evaluatePlugin(
    plugin: PluginInfo?,
    script: String,
    async: Boolean,
    expression: String,
): String {
    val qjs = QuickJs.create(Dispatchers.Default)
    try {
        // Caps each run at 64 MiB of heap and 1 MiB of stack, so one plugin cannot exhaust the
        // host.
        qjs.memoryLimit = 64L * 1024 * 1024
        qjs.maxStackSize = 1024L * 1024
        plugin?.let { Plugins.bind(qjs, it) }

        // Past 40 seconds the call is cancelled and reported as a timeout.
        return withTimeout(Plugins.TIMEOUT_MS) { evaluateInPlugin(qjs, script, plugin, async, expression) }
    } catch (e: TimeoutCancellationException) {
        throw PluginException("插件执行超时")
    } catch (e: CancellationException) {
        // The caller was cancelled (e.g. its screen closed): that stays a cancellation.
        throw e
    } catch (e: PluginException) {
        throw e
    } catch (e: Throwable) {
        // Keeps only the first line of the message, at most 200 characters.
        throw PluginException(e.message?.lineSequence()?.firstOrNull()?.take(200) ?: "插件执行出错")
    } finally {
        // A failure while closing is swallowed so it never replaces the result or the original
        // error.
        runCatching { qjs.close() }
    }
}

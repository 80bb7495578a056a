/*
 * Runs one plugin call inside a QuickJs instance that the caller has already set up. It evaluates
 * the prelude, then the plugin source with its export keywords removed, then the expression. An
 * async result comes back through two globals and a one-letter flag.
 */
package com.wang.wangssxz.plugin

import com.dokar.quickjs.QuickJs

/** 执行一次插件调用的脚本体，见 [evaluatePlugin]。 */
internal suspend fun evaluateInPlugin(
    qjs: QuickJs,
    script: String,
    plugin: PluginInfo?,
    async: Boolean,
    expression: String,
): String {
    // 运行时前导：定义插件可用的 http、web、auth、html、storage、util、log 与 console，
    // 它们底层调用宿主绑定的 __ 开头函数。
    qjs.evaluate<Any?>(Plugins.PRELUDE, "prelude.js")

    // 去掉 export 关键字，让插件源码按普通脚本执行
    val js = Regex("(?m)^\\s*export\\s+(default\\s+)?").replace(script, "")
    qjs.evaluate<Any?>(js, "${plugin?.id ?: "plugin"}.js")

    if (async) {
        // The expression is wrapped so that a rejection or thrown error lands in __error, while
        // the resolved value is stored in __result as JSON text, with undefined stored as null.
        qjs.evaluate<Any?>(
            "globalThis.__result = undefined; globalThis.__error = undefined;" +
                "Promise.resolve().then(() => $expression).then(" +
                "r => { globalThis.__result = JSON.stringify(r === undefined ? null : r); }, " +
                "e => { globalThis.__error = String((e && e.message) || e); }); 0",
            "call.js",
        )
        // E marks an error and R a result; resolving {a:1} gives R{"a":1}, so the call returns
        // {"a":1}.
        val flag: Any? = qjs.evaluate(
            "globalThis.__error !== undefined ? 'E' + globalThis.__error : 'R' + globalThis.__result",
            "result.js",
        )
        val s = flag?.toString().orEmpty()
        if (s.startsWith("E")) throw PluginException(s.drop(1).removePrefix("Error: ").take(200))
        // The flag only reads Rundefined when neither callback ran before this read.
        if (s == "Rundefined") throw PluginException("插件没有返回结果")
        return s.drop(1)
    } else {
        val value: Any? = qjs.evaluate(expression, "call.js")
        return value?.toString() ?: "null"
    }
}

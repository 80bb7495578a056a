/*
 * Sources are stored as one newline-joined Prefs string, and add and remove both rebuild from the
 * normalised list(), so each write also drops blanks, duplicates and the old official address.
 */
package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.core.Prefs

/** 插件源清单，按行保存在 Prefs 中（一行一个地址），默认为官方源 */
internal object PluginSources {
    private const val KEY = "plugin_sources"
    private const val OFFICIAL = "https://sources.example/plugins/index.json"

    /** 旧官方地址，读取时替换为新地址 */
    private const val OLD_OFFICIAL = "https://old-sources.example/plugins/index.json"

    fun list(): List<String> = Prefs.str(KEY, OFFICIAL).lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { if (it == OLD_OFFICIAL) OFFICIAL else it }
        .distinct()

    fun add(url: String) {
        // The url is stored as given, untrimmed, and is only trimmed when it is next read.
        Prefs.put(KEY, (list() + url).distinct().joinToString("\n"))
    }

    fun remove(url: String) {
        Prefs.put(KEY, (list() - url).joinToString("\n"))
    }
}

/*
 * Bundles a plugin id list with optional keyword and resolveText strings.
 */
package com.wang.wangssxz.ui

class PluginArgs(
    val pluginIds: List<String>,
    val keyword: String = "",
    val resolveText: String = ""
)

/*
 * Immutable record describing one keyed setting, its label, hint and secret flag.
 */
package com.wang.wangssxz.plugin

data class PluginSetting(
    val key: String,
    val label: String,
    val hint: String,
    val secret: Boolean
)

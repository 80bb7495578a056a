package com.wang.wangssxz.plugin

/** An entry listed by a plugin. */
data class PluginItem(
    val title: String,
    val subtitle: String,
    /** Cover image reference. */
    val cover: String,
    val actions: List<PluginAction>,
    val folder: Boolean,
    /** Raw source data of the entry. */
    val raw: String,
)

package com.wang.wangssxz.ui.screens

/** 插件源里列出的一个插件。 */
internal data class RemotePlugin(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val url: String,
)

/**
 * Built by loadSource and read by the store screen.
 */
internal class SourceResult(
    val url: String,
    val name: String,
    val plugins: List<RemotePlugin>,
    val error: String?,
)

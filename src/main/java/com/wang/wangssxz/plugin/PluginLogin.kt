/*
 * Immutable record pairing a login's id, name, URL, required names and user agent.
 */
package com.wang.wangssxz.plugin

data class PluginLogin(
    val id: String,
    val name: String,
    val url: String,
    val required: List<String>,
    val userAgent: String
)

package com.wang.wangssxz.ui.screens

/**
 * Private, so only this file can build or read it.
 */
private class SourceResult(
    val url: String,
    val name: String,
    val plugins: List<RemotePlugin>,
    val error: String?,
)

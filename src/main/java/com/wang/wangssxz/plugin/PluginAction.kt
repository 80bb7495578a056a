package com.wang.wangssxz.plugin

/** A plugin action bound to a URL. */
data class PluginAction(
    val type: String,
    val url: String,
    val label: String,
    val filename: String?,
    val headers: Map<String, String>,
    /** False = skip the multi-threaded downloader. */
    val multiThread: Boolean = true,
    /** True for an HLS link. */
    val hls: Boolean = false,
)

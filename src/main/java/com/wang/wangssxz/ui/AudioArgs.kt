package com.wang.wangssxz.ui

/** 音频播放页入参。 */
class AudioArgs(
    val title: String,
    val source: String,
    val local: Boolean,
    val headers: Map<String, String> = emptyMap()
)

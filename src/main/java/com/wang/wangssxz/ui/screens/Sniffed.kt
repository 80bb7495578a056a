/*
 * Holds one sniffed resource whose derived properties classify it by file extension or by MIME
 * type.
 */
package com.wang.wangssxz.ui.screens

/** 嗅探到的一条资源 */
internal class Sniffed(
    val url: String,
    val ext: String,
    val mime: String,
    val size: Long,
    val referer: String,
    val pageTitle: String,
) {
    val isHls get() = ext == "m3u8" || ext == "m3u" || mime.contains("mpegurl")
    val isDash get() = ext == "mpd" || mime.contains("dash+xml")

    /** 是否为音频 */
    val isAudio get() = ext in AUDIO_EXTS || mime.startsWith("audio/")

    /**
     * HLS is checked before DASH; with no extension, mime "video/mp4; codecs=x" yields "mp4".
     */
    val label get() = when {
        isHls -> "m3u8"
        isDash -> "mpd"
        ext.isNotEmpty() -> ext
        else -> mime.substringAfter('/').substringBefore(';').ifEmpty { "媒体" }
    }
}

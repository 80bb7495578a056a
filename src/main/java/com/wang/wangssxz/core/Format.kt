/*
 * Turns byte rates, byte sizes and seconds into short display text using 1024-based units, with
 * Locale.US formatting so the decimal point stays a dot. fileKind maps the category label from
 * Textutil to FileKind, and it falls back to Other for an unknown label or a thrown error.
 */
package com.wang.wangssxz.core

import com.wang.wangssxz.util.Textutil
import java.util.Locale

/** 显示用格式化帮助。 */
object Format {
    /** 速度：1024 进制，带 B/K/M/G/s。 */
    fun speed(size: Long): String = when {
        size >= 1024L * 1024 * 1024 -> "%.1f GB/s".format(Locale.US, size / 1024f / 1024 / 1024)
        size >= 1024L * 1024 -> {
            val v = size / 1024f / 1024
            // Above 100 the decimals are dropped, so 150 MiB/s shows as "150 M/s", while 5.5 MiB/s
            // shows as "5.5 M/s".
            if (v > 100) "%.0f M/s".format(Locale.US, v) else "%.1f M/s".format(Locale.US, v)
        }
        size >= 1024L -> {
            val v = size / 1024f
            if (v > 100) "%.0f K/s".format(Locale.US, v) else "%.1f K/s".format(Locale.US, v)
        }
        else -> "%d B/s".format(Locale.US, size)
    }

    /** 总大小：B/KB/MB/GB。 */
    fun size(bytes: Long): String = when {
        bytes < 1024L -> "${bytes}B"
        // For example, 1536000 bytes is 1500 KB, which fails this check, so the next branch shows
        // it as "1.5MB".
        bytes / 1024.0 < 1024 -> "%.0fKB".format(Locale.US, bytes / 1024.0)
        bytes / 1024.0 / 1024.0 < 1024 -> "%.1fMB".format(Locale.US, bytes / 1024.0 / 1024.0)
        else -> "%.2fGB".format(Locale.US, bytes / 1024.0 / 1024.0 / 1024.0)
    }

    /** 剩余时间：秒转时间文本。 */
    fun eta(seconds: Long): String = Textutil.secToTime(seconds)
}

/** 文件名 → 文件类型枚举（由 Textutil.判断文件类型 的结果映射）。 */
fun fileKind(name: String?): FileKind = runCatching { Textutil.判断文件类型(name ?: "") }.getOrElse { "" }.let { t ->
    when (t) {
        "视频文件" -> FileKind.Video
        "音频文件" -> FileKind.Audio
        "图片文件" -> FileKind.Image
        "压缩文件" -> FileKind.Archive
        "种子文件" -> FileKind.Torrent
        "网页文件" -> FileKind.Web
        else -> FileKind.Other
    }
}

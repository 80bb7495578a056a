@file:JvmName("FormatKt")

package com.wang.wangssxz.core

import com.wang.wangssxz.util.Textutil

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

package com.wang.wangssxz.core

/** 文件类型分类（视频/音频/图片/压缩…）。 */
enum class FileKind { Video, Image, Audio, Archive, Torrent, Web, Other }

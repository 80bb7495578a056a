package com.wang.wangssxz.core

/** 收藏条目：名称、链接与收藏时间。 */
data class Favorite(
    val name: String,
    val url: String,
    val time: Long,
)

package com.wang.wangssxz.ui

/**
 * 加载进度声明。
 *  - [onCancel] 为取消回调，可为空。
 */
class LoadingSpec(
    val title: String,
    val message: String = "请稍候...",
    val onCancel: (() -> Unit)? = null
)

/*
 * Holds one nullable callback that stays unset until some code assigns it.
 */
package com.wang.wangssxz.ui

/**
 * 存储权限请求回调。Resolver 在走内置处理器但未授权时调用它。
 */
object StoragePermission {
    var request: (() -> Unit)? = null
}

package com.wang.wangssxz.cast

/** 一台 DLNA 设备。 */
data class DlnaDevice(
    val name: String,
    val location: String,
    val controlUrl: String,
    val localAddress: String,  // 手机对该设备可达的本机 IP（给中转转发用）
)

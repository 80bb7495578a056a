package com.wang.wangssxz.cast

/** 当前播放进度与总时长（秒）。 */
data class CastPosition(val positionSec: Int, val durationSec: Int)

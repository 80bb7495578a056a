package com.wang.wangssxz.player

import androidx.compose.ui.graphics.vector.ImageVector

/** An overlay tip: an icon, a short label and an optional progress fraction. */
class Hint(val icon: ImageVector, val text: String, val fraction: Float? = null)

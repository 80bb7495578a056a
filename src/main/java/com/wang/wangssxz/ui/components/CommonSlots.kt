package com.wang.wangssxz.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCommon {

    /**
     * One shared empty row slot, built once and reused by every caller.
     */
    val lambda1: @Composable RowScope.() -> Unit =
        { }

    /**
     * The string is the icon's accessibility description.
     */
    val lambda2: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
}

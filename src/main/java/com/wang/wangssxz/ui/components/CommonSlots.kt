/*
 * Shared Compose slot lambdas, created once and reused wherever a screen needs an empty actions
 * row or a back-arrow navigation icon.
 */
package com.wang.wangssxz.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object CommonSlots {

    val noActions: @Composable RowScope.() -> Unit =
        { }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the string is the icon's
     * accessibility description.
     */
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
}

package com.wang.wangssxz.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.wang.wangssxz.ui.components.IconBadge

/**
 * These are fixed content lambdas with no captured state, so each is built once and shared.
 */
object `ComposableSingletons$ListScreensKt` {
    internal val lambda_1: @Composable () -> Unit = { Icon(Icons.Rounded.DeleteSweep, "\u6e05\u7a7a") }
    internal val lambda_2: @Composable () -> Unit = { IconBadge(Icons.Rounded.Link) }
    internal val lambda_3: @Composable () -> Unit = { IconBadge(Icons.Rounded.Star, MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer) }
    /**
     * White is fixed rather than taken from the color scheme, so this icon keeps the same tint
     * under light and dark themes.
     */
    internal val lambda_4: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "\u5173\u95ed", tint = Color.White) }
}

/*
 * Renders one speed-menu entry's label through speedLabel. The entry uses the theme's primary
 * colour in bold when its value matches the activity's current speed, and onSurface at normal
 * weight otherwise.
 */
package com.wang.wangssxz.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class SpeedMenuItemText(private val value: Int, private val activity: PlayerActivity) {
    @Composable
    fun Content() {
        val selected = value == activity.speed
        Text(
            speedLabel(value),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }

}

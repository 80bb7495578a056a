/*
 * Supplies the speed button's white label: a fixed text when speed equals 100, otherwise the
 * current speed formatted by speedLabel.
 */
package com.wang.wangssxz.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class SpeedButtonText(private val activity: PlayerActivity) {
    @Composable
    fun RowScope.Content() { Text(if (activity.speed == 100) "倍速" else speedLabel(activity.speed), color = Color.White) }

}

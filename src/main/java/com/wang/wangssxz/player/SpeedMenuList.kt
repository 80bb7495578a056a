/*
 * Builds the playback-speed dropdown, with one item for each SPEEDS entry in list order, each
 * labelled by SpeedMenuItemText.
 */
package com.wang.wangssxz.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SpeedMenuList(private val activity: PlayerActivity, private val speedMenu: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Content() {
        // A click stores the speed, applies it, closes the menu through the shared speedMenu state
        // and increments touch. The click lambda is remembered with activity and value as keys.
        SPEEDS.forEach { v ->
            DropdownMenuItem(
                text = { SpeedMenuItemText(v, activity).Content() },
                onClick = remember(activity, v) { { activity.speed = v; activity.applySpeed(v); speedMenu.value = false; activity.touch++ } },
            )
        }
    }

}

/*
 * Draws one round button at the centre of the player's left edge that toggles the activity's
 * locked flag. Its icon and label follow that flag, and each press also increments the activity's
 * touch counter.
 */
package com.wang.wangssxz.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ControlsLockButton(private val safe: Modifier, private val activity: PlayerActivity) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The safe modifier is applied after fillMaxSize, so the 20dp start padding is added
        // inside whatever space that modifier leaves.
        Box(modifier = Modifier.fillMaxSize().then(safe).padding(start = 20.dp), contentAlignment = Alignment.CenterStart) {
            activity.RoundButton(
                if (activity.locked) Icons.Rounded.Lock else Icons.Rounded.LockOpen,
                if (activity.locked) "解锁" else "锁定",
            ) { activity.locked = !activity.locked; activity.touch++ }
        }
    }

}

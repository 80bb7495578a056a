/*
 * Ends a press-and-hold speed boost after the press is released or cancelled, then clears the
 * boost flag and reapplies the chosen speed.
 */
package com.wang.wangssxz.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

private suspend fun PressGestureScope.releaseBoost(activity: PlayerActivity, offset: Offset) {
    tryAwaitRelease()
    if (activity.boosting) { activity.boosting = false; activity.applySpeed(activity.speed) }
}

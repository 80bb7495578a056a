/*
 * Pauses a DLNA device if it was playing and resumes it otherwise, ignoring any failure from
 * either call.
 */
package com.wang.wangssxz.player

import com.wang.wangssxz.cast.Dlna
import com.wang.wangssxz.cast.DlnaDevice

internal suspend fun togglePlaybackOnCast(wasPlaying: Boolean, device: DlnaDevice) {
    runCatching { if (wasPlaying) Dlna.pause(device) else Dlna.resume(device) }
}

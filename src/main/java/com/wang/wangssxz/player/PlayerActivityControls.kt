package com.wang.wangssxz.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlin.math.max

// Player overlay: top bar, centre transport buttons and bottom seek bar with extra actions.
class PlayerActivityControls5(
    private val safe: androidx.compose.ui.Modifier,
    private val activity: PlayerActivity,
) {
    /**
     * Invoked with the AnimatedVisibilityScope of the AnimatedVisibility that shows the controls
     * (Controls() in PlayerActivity). All state is read from activity on
     * each recomposition; only the slider drag state and the menu flag are held locally through
     * remember.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Three layers share one Box: the top bar at TopStart, the transport row at Center and the
        // seek column at BottomCenter. Each edge bar paints its gradient before .then(safe), so
        // the dark fade spans the full width while whatever safe adds applies inside it. The
        // bottom slider uses max(duration, 1) so its range is never 0f..0f; at duration 0 the
        // range is 0f..1f and the slider is disabled. While dragging, the slider and left clock
        // show the local progress value and the player is not moved; seekTo runs once, in
        // onValueChangeFinished, with the last dragged value truncated to Int.
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
            content = {
                androidx.compose.foundation.layout.Row(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .background(
                            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                                colors = listOf(
                                    androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.7f),
                                    androidx.compose.ui.graphics.Color.Transparent
                                )
                            )
                        )
                        .then(safe)
                        .padding(start = 4.dp, top = 12.dp, end = 8.dp, bottom = 28.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    content = {
                        androidx.compose.material3.IconButton(
                            onClick = { activity.close() },
                            content = ComposableSingletonsPlayerActivityKt.lambda3
                        )

                        androidx.compose.material3.Text(
                            text = activity.title,
                            modifier = androidx.compose.ui.Modifier
                                .weight(1f)
                                .padding(horizontal = 4.dp),
                            color = androidx.compose.ui.graphics.Color.White,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                        )

                        androidx.compose.material3.IconButton(
                            onClick = {
                                activity.castDialog = true
                                activity.searchDevices()
                            },
                            content = ComposableSingletonsPlayerActivityKt.lambda4
                        )

                        androidx.compose.material3.IconButton(
                            onClick = { activity.enterPip() },
                            content = ComposableSingletonsPlayerActivityKt.lambda5
                        )
                    },
                )

                androidx.compose.foundation.layout.Row(
                    modifier = androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.Center),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                        36.dp
                    ),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    content = {
                        if (!activity.isLive) {
                            // The rewind and forward buttons exist only when isLive is false,
                            // matching the slider, which is disabled for live streams, so a live
                            // stream offers no seeking from this overlay.
                            activity.RoundButton(
                                androidx.compose.material.icons.Icons.Rounded.Replay10, "快退 10 秒"
                            ) {
                                // The step of 10000 matches the "10 秒" label, so position and
                                // seekTo use milliseconds. The target is sent as computed. For
                                // example, a position of 4000 requests -6000, so any bounding
                                // happens inside seekTo.
                                activity.seekTo(activity.position - 10000)
                                // touch is bumped after the seek, slider release, menu opening and
                                // crop toggle. Close, cast, picture-in-picture, orientation and
                                // play/pause do not bump it.
                                activity.touch++
                            }
                        }
                        val playing = activity.playing
                        activity.RoundButton(
                            icon = if (playing) androidx.compose.material.icons.Icons.Rounded.Pause else androidx.compose.material.icons.Icons.Rounded.PlayArrow,
                            desc = if (playing) "暂停" else "播放",
                            big = true
                        ) {
                            // Unlike the seek buttons, play/pause does not increment touch. The
                            // icon and description come from playing as read during this
                            // composition, so they change only when activity.playing changes.
                            activity.togglePlay()
                        }
                        if (!activity.isLive) {
                            // This button appears only when isLive is false, the same condition as
                            // the rewind button, so the centre row holds either one button or
                            // three.
                            activity.RoundButton(
                                androidx.compose.material.icons.Icons.Rounded.Forward10, "快进 10 秒"
                            ) {
                                // The forward target is position + 10000 ms, computed here. For
                                // example, 95000 with a duration of 100000 requests 105000, so any
                                // bounding to the duration happens inside seekTo.
                                activity.seekTo(activity.position + 10000)
                                // As with rewind, the interaction counter is bumped after the seek
                                // is requested.
                                activity.touch++
                            }
                        }
                    },
                )

                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier
                        .align(androidx.compose.ui.Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                                colors = listOf(
                                    androidx.compose.ui.graphics.Color.Transparent,
                                    androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.75f)
                                )
                            )
                        )
                        .then(safe)
                        .padding(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 10.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start,
                    content = {
                        // While the slider is dragged, the drag position is shown instead of the playback position
                        val dragging = remember { mutableStateOf(false) }
                        val progress = remember { mutableFloatStateOf(0f) }
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            content = {
                                androidx.compose.material3.Text(
                                    text = clock(
                                        if (dragging.value) progress.floatValue.toInt()
                                        else activity.position
                                    ),
                                    color = androidx.compose.ui.graphics.Color.White,
                                    style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                                )

                                androidx.compose.material3.Slider(
                                    value = if (dragging.value) progress.floatValue
                                    else activity.position.toFloat(),
                                    onValueChange = {
                                        dragging.value = true
                                        activity.dragging = true
                                        progress.floatValue = it
                                    },
                                    modifier = androidx.compose.ui.Modifier
                                        .weight(1f)
                                        .padding(horizontal = 12.dp),
                                    enabled = !activity.isLive && activity.duration > 0,
                                    valueRange = 0f..max(activity.duration, 1).toFloat(),
                                    onValueChangeFinished = {
                                        activity.seekTo(progress.floatValue.toInt())
                                        dragging.value = false
                                        activity.dragging = false
                                        activity.touch++
                                    },
                                    colors = androidx.compose.material3.SliderDefaults.colors(
                                        inactiveTrackColor = androidx.compose.ui.graphics.Color.White.copy(
                                            alpha = 0.3f
                                        )
                                    ),
                                )
                                androidx.compose.material3.Text(
                                    text = clock(activity.duration),
                                    color = androidx.compose.ui.graphics.Color.White,
                                    style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                                )
                            },
                        )

                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            content = {
                                androidx.compose.foundation.layout.Spacer(
                                    androidx.compose.ui.Modifier.weight(1f)
                                )
                                val menuState = remember { mutableStateOf(false) }

                                androidx.compose.foundation.layout.Box(
                                    contentAlignment = androidx.compose.ui.Alignment.TopStart,
                                    content = {
                                        androidx.compose.material3.TextButton(
                                            onClick = {
                                                menuState.value = true
                                                activity.touch++
                                            },
                                            content = { with(SpeedButtonText(activity)) { Content() } },
                                        )

                                        androidx.compose.material3.DropdownMenu(
                                            expanded = menuState.value,
                                            onDismissRequest = { menuState.value = false },
                                            content = { with(SpeedMenuList(activity, menuState)) { Content() } },
                                        )
                                    },
                                )

                                androidx.compose.material3.TextButton(
                                    onClick = {
                                        activity.crop = !activity.crop
                                        activity.touch++
                                    },
                                    content = { with(CropButtonContent(activity)) { Content() } }
                                )

                                androidx.compose.material3.IconButton(
                                    onClick = { activity.toggleOrientation() },
                                    content = ComposableSingletonsPlayerActivityKt.lambda6
                                )
                            },
                        )
                    },
                )
            },
        )
    }
}

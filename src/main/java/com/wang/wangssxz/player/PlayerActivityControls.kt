/*
 * Draws the video player's control overlay as three layers in one full-size Box: a top bar with a
 * dark-to-clear gradient, a centred row of transport buttons and a bottom panel holding the seek
 * slider and an action row. Apart from the slider's drag position and the speed menu's open flag,
 * everything shown is read from activity on recomposition, and every action writes back through
 * activity's fields and methods. While the slider is held it shows its own local position and sets
 * activity.dragging, and it seeks only when the drag ends. Seeks, opening the speed menu and
 * toggling crop increment activity.touch, while close, cast, picture-in-picture, play/pause and
 * rotate leave it unchanged.
 */
package com.wang.wangssxz.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max

// Player overlay: top bar, centre transport buttons and bottom seek bar with extra actions.
class PlayerActivityControls(
    private val safe: Modifier,
    private val activity: PlayerActivity,
) {
    /**
     * Invoked with the AnimatedVisibilityScope of the AnimatedVisibility that shows the controls
     * (Controls() in PlayerActivity). All state is read from activity on
     * each recomposition; only the slider drag state and the menu flag are held locally through
     * remember.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Children are drawn in order, so later ones sit on top. The top Row keeps the Box's
        // TopStart alignment, while the centre Row and bottom Column align themselves. In both
        // bars the gradient background comes before .then(safe) and the padding. The gradient
        // therefore fills the bar's whole area, including any space that safe and the padding add,
        // and the buttons and text are laid out inside it.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
            content = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.Black.copy(alpha = 0.7f),
                                    Color.Transparent
                                )
                            )
                        )
                        .then(safe)
                        .padding(start = 4.dp, top = 12.dp, end = 8.dp, bottom = 28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        IconButton(
                            onClick = { activity.close() },
                            content = PlayerIcons.back
                        )

                        Text(
                            text = activity.title,
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 4.dp),
                            color = Color.White,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium,
                        )

                        IconButton(
                            onClick = {
                                activity.castDialog = true
                                activity.searchDevices()
                            },
                            content = PlayerIcons.cast
                        )

                        IconButton(
                            onClick = { activity.enterPip() },
                            content = PlayerIcons.pictureInPicture
                        )
                    },
                )

                Row(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(
                        36.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        if (!activity.isLive) {
                            // Rewind and forward are both built only when activity.isLive is
                            // false, so a live stream shows the play/pause button alone in the
                            // centre. The string is passed as RoundButton's second argument, and
                            // the trailing lambda is its click action.
                            activity.RoundButton(
                                Icons.Rounded.Replay10, "快退 10 秒"
                            ) {
                                // Steps back 10000 in position's units, which matches the Replay10
                                // icon and the ten seconds in the label. No lower bound is applied
                                // here: at position 4000 the call becomes seekTo(-6000), so any
                                // clamping is left to seekTo.
                                activity.seekTo(activity.position - 10000)
                                // Incremented after the seek is requested, the same as after the
                                // slider's drag ends and the speed and crop buttons are pressed.
                                // This file only increments touch and never reads it.
                                activity.touch++
                            }
                        }
                        val playing = activity.playing
                        activity.RoundButton(
                            icon = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            desc = if (playing) "暂停" else "播放",
                            big = true
                        ) {
                            // playing is read once just above, so the icon and the desc chosen for
                            // this composition always agree. Unlike the two seek buttons, this
                            // handler calls togglePlay without incrementing activity.touch.
                            activity.togglePlay()
                        }
                        if (!activity.isLive) {
                            // Mirrors the rewind button and uses the same isLive check, so the two
                            // seek buttons are always shown or hidden together around the
                            // play/pause button.
                            activity.RoundButton(
                                Icons.Rounded.Forward10, "快进 10 秒"
                            ) {
                                // Adds 10000 with no upper bound against duration. At position
                                // 55000 with a duration of 60000, this asks for seekTo(65000),
                                // which leaves any clamping to seekTo, just as the rewind button
                                // does for values below zero.
                                activity.seekTo(activity.position + 10000)
                                // The same touch increment as after a rewind, done after seekTo
                                // has been called.
                                activity.touch++
                            }
                        }
                    },
                )

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.75f)
                                )
                            )
                        )
                        .then(safe)
                        .padding(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        // While the slider is dragged, the drag position is shown instead of the playback position
                        val dragging = remember { mutableStateOf(false) }
                        val progress = remember { mutableFloatStateOf(0f) }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            content = {
                                Text(
                                    text = clock(
                                        if (dragging.value) progress.floatValue.toInt()
                                        else activity.position
                                    ),
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelMedium,
                                )

                                Slider(
                                    value = if (dragging.value) progress.floatValue
                                    else activity.position.toFloat(),
                                    onValueChange = {
                                        dragging.value = true
                                        activity.dragging = true
                                        progress.floatValue = it
                                    },
                                    modifier = Modifier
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
                                    colors = SliderDefaults.colors(
                                        inactiveTrackColor = Color.White.copy(
                                            alpha = 0.3f
                                        )
                                    ),
                                )
                                Text(
                                    text = clock(activity.duration),
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            },
                        )

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            content = {
                                Spacer(
                                    Modifier.weight(1f)
                                )
                                val menuState = remember { mutableStateOf(false) }

                                Box(
                                    contentAlignment = Alignment.TopStart,
                                    content = {
                                        TextButton(
                                            onClick = {
                                                menuState.value = true
                                                activity.touch++
                                            },
                                            content = { with(SpeedButtonText(activity)) { Content() } },
                                        )

                                        DropdownMenu(
                                            expanded = menuState.value,
                                            onDismissRequest = { menuState.value = false },
                                            content = { with(SpeedMenuList(activity, menuState)) { Content() } },
                                        )
                                    },
                                )

                                TextButton(
                                    onClick = {
                                        activity.crop = !activity.crop
                                        activity.touch++
                                    },
                                    content = { with(CropButtonContent(activity)) { Content() } }
                                )

                                IconButton(
                                    onClick = { activity.toggleOrientation() },
                                    content = PlayerIcons.rotate
                                )
                            },
                        )
                    },
                )
            },
        )
    }
}

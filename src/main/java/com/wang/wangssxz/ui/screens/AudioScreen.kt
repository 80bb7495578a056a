/*
 * Plays one audio item from ui.audioArgs, either a local file path or a URL sent with headers, in
 * a single remembered MediaPlayer. Player listeners write into Compose state, which drives the
 * slider, time labels, play button and status text. A coroutine polls the playback position while
 * playing, and the UI's seek, toggle, speed and loop controls act on the player directly. The data
 * source is set and prepared once when the screen enters, and the player is released when it
 * leaves.
 */
package com.wang.wangssxz.ui.screens

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.components.AppTopBar
import java.io.File
import kotlinx.coroutines.delay

/**
 * 原生音频播放器：MediaPlayer。
 * 进度条、时长、上一句/下一句 10 秒、播放/暂停、倍速、单曲循环。
 */
private val SPEEDS = floatArrayOf(1f, 1.25f, 1.5f, 2f, 0.75f)

/**
 * Formats milliseconds as m:ss with two-digit minutes, adding hours only when needed. For example
 * 65000 gives "01:05", 3725000 gives 3725 s and so "1:02:05", and a negative input is clamped to
 * "00:00".
 */
private fun clock(ms: Int): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

@Composable
fun AudioScreen() {
    val ui = LocalUi.current
    val args = ui.audioArgs
    // Without arguments there is nothing to play, so the screen navigates back once and draws
    // nothing.
    if (args == null) {
        LaunchedEffect(Unit) { ui.back() }
        return
    }

    var prepared by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var duration by remember { mutableIntStateOf(0) }
    var position by remember { mutableIntStateOf(0) }
    // Holds the slider fraction (0..1) while the user drags, and null otherwise. While set it
    // overrides the polled position in both the slider and the elapsed-time label.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // Index into SPEEDS; it starts at 0, which is normal speed.
    var speedIndex by remember { mutableIntStateOf(0) }
    var loop by remember { mutableStateOf(false) }
    var buffered by remember { mutableFloatStateOf(0f) }

    // The player is created only once per composition, so its listeners capture the state
    // delegates above and update them from player callbacks.
    val player = remember {
        MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            // Keeps the CPU awake during playback so audio continues with the screen off. The
            // application context is used so the player does not hold the screen's context.
            setWakeMode(ui.context.applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            // Playback starts automatically as soon as asynchronous preparation finishes. The
            // duration is clamped to at least 0, so an unknown length becomes 0, which disables
            // the slider.
            setOnPreparedListener {
                prepared = true
                duration = it.duration.coerceAtLeast(0)
                it.start()
                playing = true
            }
            setOnCompletionListener {
                // When looping, the player restarts by itself, so the state is left alone.
                // Otherwise position is pinned to duration so toggle() knows to rewind before the
                // next start.
                if (!it.isLooping) {
                    playing = false
                    position = duration
                }
            }
            setOnBufferingUpdateListener { _, pct -> buffered = pct / 100f }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener { _, _, _ -> error = true; playing = false; true }
        }
    }

    // Keyed on Unit, so the source is set and prepared exactly once. Any exception thrown while
    // setting the source shows the error UI instead of crashing.
    DisposableEffect(Unit) {
        runCatching {
            if (args.local) player.setDataSource(args.source)
            else player.setDataSource(ui.context, Uri.parse(args.source), args.headers)
            player.prepareAsync()
        }.onFailure { error = true }
        // Releases the player when the screen leaves composition. runCatching guards against a
        // player that is already in a bad state.
        onDispose { runCatching { player.release() } }
    }

    // 进度轮询。
    LaunchedEffect(playing, prepared) {
        // The effect restarts whenever playing or prepared changes, so polling runs only while
        // both are true. If currentPosition throws, the last known position is kept.
        while (playing && prepared) {
            position = runCatching { player.currentPosition }.getOrDefault(position)
            delay(500)
        }
    }

    // Clamps the target to 0..duration and updates position right away, so the UI does not wait up
    // to 500 ms for the next poll. For example, at 4000 ms a 10-second rewind asks for -6000 and
    // lands on 0.
    fun seekTo(ms: Int) {
        if (!prepared) return
        val clipped = ms.coerceIn(0, duration)
        runCatching { player.seekTo(clipped) }
        position = clipped
    }

    fun toggle() {
        if (!prepared) return
        runCatching {
            // Decides from the player's own isPlaying rather than the playing state, which can be
            // out of step after completion or an error.
            if (player.isPlaying) {
                player.pause()
                playing = false
            } else {
                // 播完结之后从头开始。
                if (position >= duration && duration > 0) player.seekTo(0)
                player.start()
                playing = true
            }
        }
    }

    Scaffold(topBar = { AppTopBar("音频播放", { ui.back() }) }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weighted spacers here and below split the free height, keeping the cover and
            // title block vertically centred.
            Spacer(Modifier.weight(1f))

            // 封面。
            Box(
                modifier = Modifier
                    .size(200.dp)
                    .clip(RoundedCornerShape(48.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Spacer(Modifier.height(32.dp))

            Text(
                args.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            // Error takes priority over loading, and loading over the local or online label.
            Text(
                when {
                    error -> "无法播放这个音频"
                    !prepared -> "正在加载..."
                    args.local -> "本地文件"
                    else -> "在线播放"
                },
                color = if (error) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.weight(1f))

            // On error the playback controls are not drawn; only the recovery actions are shown.
            if (error) {
                // Leaves this screen and asks ui to open the same source again, choosing the local
                // call or the header-carrying online call by args.local.
                FilledTonalButton(onClick = {
                    ui.back()
                    if (args.local) ui.playLocal(args.title, args.source)
                    else ui.playInternal(args.title, args.source, args.headers)
                }) { Text("重试") }
                // Handing off to another app is offered only for local files, since only they have
                // a File path.
                if (args.local) {
                    TextButton(onClick = { openWithChooser(ui, File(args.source)) }) {
                        Text("用其他应用打开")
                    }
                }
                Spacer(Modifier.height(48.dp))
                // Ends the Column's content early, so the slider and buttons below are skipped.
                return@Column
            }

            // 进度条。
            Slider(
                value = (dragging ?: if (duration > 0) position.toFloat() / duration else 0f)
                    .coerceIn(0f, 1f),
                onValueChange = { dragging = it },
                onValueChangeFinished = {
                    dragging?.let { seekTo((it * duration).toInt()) }
                    dragging = null
                },
                enabled = prepared && duration > 0,
                modifier = Modifier.fillMaxWidth(),
            )
            // While dragging, the left label shows the time under the thumb, for example 0.5 of
            // 120000 ms shows "01:00". It returns to the polled position once the drag ends.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    clock(dragging?.let { (it * duration).toInt() } ?: position),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    if (duration > 0) clock(duration) else "--:--",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(20.dp))

            // 主控：上一句 / 播放暂停 / 下一句。
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = { seekTo(position - 10_000) },
                    enabled = prepared,
                    modifier = Modifier.size(56.dp),
                ) { Icon(Icons.Rounded.Replay10, contentDescription = "上一句", modifier = Modifier.size(32.dp)) }
                Spacer(Modifier.width(20.dp))
                FilledIconButton(
                    onClick = { toggle() },
                    enabled = prepared,
                    modifier = Modifier.size(76.dp),
                    shape = CircleShape,
                ) {
                    // The spinner appears in the play button until preparation finishes; the
                    // button stays disabled meanwhile.
                    if (!prepared) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
                    } else {
                        Icon(
                            if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = if (playing) "暂停" else "播放",
                            modifier = Modifier.size(40.dp),
                        )
                    }
                }
                Spacer(Modifier.width(20.dp))
                // seekTo clamps at duration, so skipping past the end stops at the last position
                // instead of failing.
                IconButton(
                    onClick = { seekTo(position + 10_000) },
                    enabled = prepared,
                    modifier = Modifier.size(56.dp),
                ) { Icon(Icons.Rounded.Forward10, contentDescription = "下一句", modifier = Modifier.size(32.dp)) }
            }

            // 辅助：倍速 / 循环。
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each tap cycles through SPEEDS in order: 1, 1.25, 1.5, 2, 0.75, then back to 1.
                // The label drops a trailing ".0", so 1f shows as "1x" and 1.25f as "1.25x".
                TextButton(
                    onClick = {
                        val next = (speedIndex + 1) % SPEEDS.size
                        runCatching {
                            val wasPlaying = player.isPlaying
                            // Setting a nonzero speed can start a paused player, so the pause on
                            // the next line keeps a paused track paused.
                            player.playbackParams = player.playbackParams.setSpeed(SPEEDS[next])
                            if (!wasPlaying) player.pause()
                            // The index advances only if the speed change succeeded, so the label
                            // never shows a speed the device rejected.
                            speedIndex = next
                        }.onFailure { ui.toast("这台设备不支持调整播放速度") }
                    },
                    enabled = prepared,
                ) { Text("倍速 ${SPEEDS[speedIndex].toString().removeSuffix(".0")}x") }
                // Toggles both the state and player.isLooping. The completion listener reads
                // isLooping to decide whether to mark the track as finished.
                IconButton(
                    onClick = {
                        loop = !loop
                        runCatching { player.isLooping = loop }
                        ui.toast(if (loop) "单曲循环" else "播完停止")
                    },
                    enabled = prepared,
                ) {
                    Icon(
                        if (loop) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                        contentDescription = "循环播放",
                        tint = if (loop) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/*
 * Plays a video on an APlayerAndroid core drawn into a SurfaceView, under a Compose UI that reads
 * playback state from snapshot-state fields of this activity. onCreate reads the intent extras,
 * then VideoSurface's view factory calls initPlayer. initPlayer wires core listeners that fill
 * loading, error, duration, playing and subtitle, and then opens the url. A 500 ms loop copies the
 * core's position into Compose, while gestures and controls call seekTo, togglePlay and
 * applySpeed. Progress is saved per url through PositionManager, a released flag keeps teardown to
 * a single run, and casting swaps the local UI for CastPanel, which drives a TV through Dlna and a
 * CastRelay.
 */
package com.wang.wangssxz.player

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.SurfaceView
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.BrightnessMedium
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.CastConnected
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.CropFree
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.aplayer.APlayerAndroid
import com.fenvorix.aplayer.tools.PositionManager
import com.wang.wangssxz.cast.CastRelay
import com.wang.wangssxz.cast.Dlna
import com.wang.wangssxz.cast.DlnaDevice
import com.wang.wangssxz.ui.theme.AppTheme
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 视频播放页：基于 APlayerAndroid 内核播放网络地址或本地文件。
 *
 * 支持手势（双击左/右三分之一快退/快进 10 秒、双击中间暂停/播放、长按倍速、
 * 横滑调进度、左/右半屏上下滑调亮度/音量）、画中画、方向切换、
 * 进度记忆与断点续播，以及 DLNA 投屏。
 */
class PlayerActivity : ComponentActivity() {

    /**
     * intent() sends headers as one JSON object string, which initPlayer parses back. It always
     * sends cookies as "", isLive as false and position as 0, and it never adds localFile, so a
     * saved position for the url decides where playback starts.
     */
    companion object {
        /**
         * @param title    显示标题
         * @param url      播放地址
         * @param headers  请求头
         */
        fun intent(
            context: Context,
            title: String,
            url: String,
            headers: Map<String, String> = emptyMap()
        ): Intent = Intent(context, PlayerActivity::class.java)
            .putExtra("title", title)
            .putExtra("url", url)
            .putExtra("headers", JSONObject(headers).toString())
            .putExtra("cookies", "")
            .putExtra("isLive", false)
            .putExtra("position", 0)
    }

    /**
     * Stays null until initPlayer runs and becomes null again after teardown; every control call
     * goes through a null check, so it does nothing while no core exists.
     */
    private var player: APlayerAndroid? = null
    /**
     * Assigned in onCreate before setContent, so the gesture layer can read stream volumes as soon
     * as it is composed.
     */
    private lateinit var audio: AudioManager

    /** 当前播放地址，也作进度记忆的键。 */
    private var url = ""
    /** 本地文件路径（非空表示本地模式，可用外部 App 打开）。 */
    private var localFile: String? = null

    /** Cookie 串，透传给内核。 */
    private var cookies = ""

    /**
     * Shown in CastPanel and sent to the TV by Dlna.play.
     */
    internal var title = ""
    /**
     * When true, savePosition stores nothing, the horizontal seek drag never starts and long-press
     * boost is refused.
     */
    internal var isLive = false

    // ---------------- 播放状态（供 Compose 观察）----------------
    internal var playing by mutableStateOf(false); private set
    /**
     * Set by the poll loop only while playing and not dragging, and set at once by seekTo so the
     * UI shows the target before the core catches up.
     */
    internal var position by mutableIntStateOf(0); private set     // ms
    /**
     * Taken from the core on open completion and refreshed by the poll loop whenever the core
     * reports a positive value; it stays 0 until then, which disables drag seeking.
     */
    internal var duration by mutableIntStateOf(0); private set    // ms
    /**
     * Non-null makes StatusOverlay show a spinner; it starts with a message so the overlay is
     * visible before the core reports any progress, and error wins over it when both are set.
     */
    private var loading by mutableStateOf<String?>("正在打开视频")
    private var error by mutableStateOf<String?>(null)
    /**
     * An empty or blank value hides the subtitle text in PlayerScreen.
     */
    private var subtitle by mutableStateOf("")
    /**
     * The chosen speed as a percent; boosting sends a doubled value to the core but leaves this
     * field alone, so releasing the press can restore it.
     */
    internal var speed by mutableIntStateOf(100)                  // 百分比：100=1.0x
    /** 长按倍速覆写中。 */
    internal var boosting by mutableStateOf(false)
    /**
     * Both stay 0 until the open completes; crop and enterPip fall back when either is 0.
     */
    private var videoWidth by mutableIntStateOf(0)
    private var videoHeight by mutableIntStateOf(0)
    /** true=裁切填充（填满并裁边），false=完整显示（留黑边）。 */
    internal var crop by mutableStateOf(false)
    /**
     * While true, double taps, long presses and drags are ignored, Back only shows a toast, and
     * Controls shows the lock button alone.
     */
    internal var locked by mutableStateOf(false)

    /** 控制条显隐（默认开启）。 */
    private var controls by mutableStateOf(true)
    /**
     * Used as a LaunchedEffect key, so each increment restarts the 4 s auto-hide timer.
     */
    internal var touch by mutableIntStateOf(0)                    // 用户触控计数，用于重置自动隐藏
    /**
     * While true, the poll loop leaves position alone, auto-hide is held off and the gesture hint
     * is not auto-cleared.
     */
    internal var dragging by mutableStateOf(false)                // 进度条或手势拖拽中
    private var hint by mutableStateOf<Hint?>(null)               // 手势提示浮层
    /**
     * Set only when onPause or onStop paused a playing core, so onResume restarts only playback
     * that this activity paused itself.
     */
    private var pausedBySystem = false                            // 切后台暂停标记
    /**
     * Set on natural end after the saved entry is deleted, so savePosition does not write it back
     * during close.
     */
    private var completed = false                                 // 播完正常退出（不存记忆）
    /**
     * Guards teardown so close and onDestroy release the core only once.
     */
    private var released = false
    /**
     * Read once when the open completes.
     */
    private var startPosition = 0                                 // 起播位置 ms（非 0 时优先于记忆）
    /**
     * While true, gestures, controls, subtitles and crop are off, and StatusOverlay hides its
     * buttons.
     */
    private var inPip by mutableStateOf(false)

    // ---------------- 投屏相关 ----------------
    /** 投屏中（非空 = 正在推流到电视）。 */
    private var castDevice by mutableStateOf<DlnaDevice?>(null)
    /**
     * Holds the relay exposing the url to the current TV; startCast and stopCast close the old one
     * before replacing or dropping it.
     */
    private var relay: CastRelay? = null
    /**
     * Updated at once by the play/pause button and then overwritten by the per-second poll.
     */
    private var castPlaying by mutableStateOf(true)
    /**
     * Seconds, not ms; converted with *1000 wherever it meets local values or clock().
     */
    private var castPosition by mutableIntStateOf(0)              // 秒
    private var castDuration by mutableIntStateOf(0)              // 秒
    /**
     * While true, the TV poll skips updates and the slider shows its own seekValue instead of
     * castPosition.
     */
    internal var castSeeking by mutableStateOf(false)             // 拖动进度条中，暂停轮询
    /**
     * Set by the switch-device button and cleared by startCast or dismissing the dialog.
     */
    internal var castDialog by mutableStateOf(false)
    /**
     * Drives the dialog's spinner versus its retry button.
     */
    internal var searching by mutableStateOf(false); private set
    /**
     * Kept free of duplicates by controlUrl in searchDevices.
     */
    internal val devices = mutableStateListOf<DlnaDevice>()
    /**
     * Cancelled when a new search starts, a device is chosen or the dialog is dismissed.
     */
    private var searchJob: Job? = null

    // ---------------- 生命周期 ----------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is laid out behind the system bars so the video can fill the whole screen.
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)   // 防录屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 刘海区延伸渲染：全屏播放画面铺过凹槽
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Cutout mode exists only from API 28, hence the version check.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Hidden early, and again on focus regain and on leaving PiP, because the system can bring
        // the bars back.
        hideSystemBars()
        audio = getSystemService(AUDIO_SERVICE) as AudioManager

        // Extras are read before setContent because initPlayer, called from the SurfaceView
        // factory during composition, uses url, cookies, startPosition and isLive.
        title = intent.getStringExtra("title") ?: ""
        url = intent.getStringExtra("url") ?: ""
        cookies = intent.getStringExtra("cookies") ?: ""
        isLive = intent.getBooleanExtra("isLive", false)
        startPosition = intent.getIntExtra("position", 0)
        // A non-null path turns on the "open with another app" button after an error.
        localFile = intent.getStringExtra("localFile")

        setContent { AppTheme(true) { PlayerScreen() } }
    }

    /**
     * Hides status and navigation bars; a swipe shows them only for a moment.
     */
    private fun hideSystemBars() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Regaining focus, for example after a dialog or the notification shade, can leave the bars
     * showing, so they are hidden again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    // ---------------- 内核装配 ----------------

    private fun initPlayer(surface: SurfaceView) {
        // Only the first call while no core exists creates one; later calls return at once.
        if (player != null) return
        val p = APlayerAndroid().also { player = it }
        p.setView(surface)

        // Runs once the open finishes; it fills video size and duration, seeks to the start point
        // and starts playback.
        p.setOnOpenCompleteListener { success ->
            if (!success) {
                loading = null
                // An earlier, more specific error, such as one set by the completion listener, is
                // kept.
                if (error == null) error = "视频打开失败"
                return@setOnOpenCompleteListener
            }
            videoWidth = p.videoWidth
            videoHeight = p.videoHeight
            duration = p.duration
            // An explicit start position wins, then the saved position unless live; for example
            // startPosition 0, not live, saved 65000 seeks to 65000 ms before play.
            val pos = if (startPosition != 0) startPosition
            else if (!isLive) PositionManager.getInstance(this).getPosition(url) else 0
            if (pos > 0) p.setPosition(pos)
            if (castDevice == null) p.play()   // 投屏接管时交给电视，本地不自动起播
        }
        p.setOnOpenProgressListener(object : APlayerAndroid.OnOpenProgressListener {
            override fun onOpenProgress(progress: Int) {
                // Any report of 100 or more clears the overlay; lower values show the percent.
                loading = if (progress >= 100) null else "正在打开视频 $progress%"
            }
        })
        // Buffering reuses the same overlay, cleared at 100 percent.
        p.setOnBufferListener { percent ->
            loading = if (percent >= 100) null else "缓冲中 $percent%"
        }
        // 状态 4 为播放中，3 为暂停
        p.setOnPlayStateChangeListener { state, _ ->
            playing = state == 4
            // Either state means the core is ready, so any open or buffer message is cleared.
            if (state == 3 || state == 4) loading = null
        }
        // Codes not listed here are ignored; each listed error code sets an error message that
        // keeps the activity open.
        p.setOnPlayCompleteListener { code ->
            when (code) {
                "0x0" -> {
                    // Set before close so savePosition there skips and the entry deleted below is
                    // not written back.
                    completed = true
                    if (!isLive) {
                        // A failure to delete the entry is swallowed so the activity still closes.
                        try { PositionManager.getInstance(this).delete(url) }
                        catch (_: Throwable) { }
                    }
                    close()
                }
                "0x1" -> if (!released) close()
                "0x80000001" -> fail("视频打开失败")
                "0x80000002" -> fail("视频定位失败")
                "0x80000003" -> fail("读取数据失败")
                "0x80000004" -> fail("图形解码失败")
                "0x80000005" -> fail("视频解码失败")
                "0x80000006" -> fail("硬件解码失败")
            }
        }
        // A null subtitle becomes "", which hides the subtitle text.
        p.setOnShowSubtitleListener { subtitle = it.orEmpty() }
        p.setOnSystemPlayerFailListener {
            // 系统播放器失败时打开内核配置 209
            p.setConfig(209, "1")
        }
        // 透传 Cookie、Referer、UA 与其余请求头
        p.setConfig(1105, cookies)
        // Referer and User-Agent keys are matched without regard to case and each goes to its own
        // config key; all other headers are joined as "Key: value\r\n" lines. For example
        // {"Referer":"r","X-A":"1"} sets 1106 to "r" and 1107 to "X-A: 1\r\n". Malformed JSON is
        // swallowed, leaving those keys unset.
        runCatching {
            val json = JSONObject(intent.getStringExtra("headers") ?: "{}")
            val sb = StringBuilder()
            for (key in json.keys()) {
                val value = json.optString(key)
                when {
                    key.equals("Referer", true) ->
                        p.setConfig(1106, value)
                    key.equals("User-Agent", true) ->
                        p.setConfig(1108, value)
                    else -> sb.append(key).append(": ").append(value).append("\r\n")
                }
            }
            // Config 1107 is set only when at least one other header exists.
            if (sb.isNotEmpty()) p.setConfig(1107, sb.toString())
        }
        // An empty url never reaches the core; the error overlay appears instead.
        if (url.isEmpty()) fail("播放地址为空") else p.open(url)
    }

    /**
     * Clears loading so StatusOverlay shows the error with its buttons instead of a spinner.
     */
    private fun fail(message: String) {
        loading = null
        error = message
    }

    /**
     * Works only in local mode. getUriForFile throws when no provider with this authority covers
     * the file, and that lands in the failure toast.
     */
    private fun openExternally() {
        val local = localFile ?: return
        val file = File(local)
        runCatching {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase()) ?: "video/*"
            val send = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, "请选择打开方式"))
            // Closes the player once the chooser is launched, so the other app takes over.
            close()
        }.onFailure {
            Toast.makeText(this, "未找到可打开的第三方APP", Toast.LENGTH_SHORT).show()
        }
    }

    // ---------------- 播放控制（供各 composable 调用）----------------

    internal fun togglePlay() {
        val p = player ?: return
        // Reads the core's own state rather than the playing field, so the toggle is right even
        // before the state listener has fired.
        if (p.state == 4) p.pause() else p.play()
        // Counts as user activity and restarts the auto-hide timer.
        touch++
    }

    /**
     * Clamps to [0, duration - 1000]: with duration 60000, a request of 65000 becomes 59000; with
     * duration 0 every target becomes 0. The position is set at once so the UI shows the target
     * before the core moves.
     */
    internal fun seekTo(ms: Int) {
        val target = ms.coerceIn(0, max(duration - 1000, 0))
        position = target
        player?.setPosition(target)
    }

    /**
     * Sends the percent straight to the core (150 is sent as "150") and does not touch speed;
     * callers update that field themselves.
     */
    internal fun applySpeed(percent: Int) {
        // 倍速以百分比传给内核，100 为原速
        player?.setConfig(104, percent.toString())
    }

    /**
     * Skips live streams, finished videos and an empty url; only a positive core position is
     * stored, and storage errors are swallowed.
     */
    private fun savePosition() {
        if (isLive || completed || url.isEmpty()) return
        val p = player ?: return
        runCatching {
            if (p.position > 0) PositionManager.getInstance(this).addPosition(url, p.position)
        }
    }

    /**
     * Saves progress before releasing the core, because the position is read from it, then ends
     * any cast without resuming local play. The result tells the caller that playback ended.
     */
    internal fun close() {
        if (released) return
        released = true
        savePosition()
        stopCast(resume = false)
        player?.runCatching {
            close()
            destroy()
        }
        player = null
        setResult(RESULT_OK)   // 通知来源页播放结束
        finish()
    }

    // ---------------- 生命周期补充 ----------------

    override fun onPause() {
        // Skipped in PiP so playback continues in the floating window; progress is saved even when
        // the core was already paused.
        if (!isInPictureInPictureMode && !released) {
            val p = player
            if (p != null && p.state == 4) {
                p.pause()
                pausedBySystem = true
            }
            savePosition()
        }
        super.onPause()
    }

    /**
     * A paused core is not restarted while casting, because the TV is playing.
     */
    override fun onResume() {
        super.onResume()
        // 投屏时本地播放器本就暂停，回前台也保持暂停
        if (pausedBySystem && castDevice == null) player?.play()
        // Reset every time so a later resume cannot restart playback the user paused.
        pausedBySystem = false
    }

    // 切到后台时暂停并记下进度，回前台由 onResume 恢复
    override fun onStop() {
        // onStop has no PiP check, so a PiP window that goes to the background is paused here;
        // progress is saved only when this call does the pausing.
        if (!released) {
            val p = player
            if (p != null && p.state == 4) {
                p.pause()
                pausedBySystem = true
                savePosition()
            }
        }
        super.onStop()
    }

    /**
     * Runs the same release as close, without setResult or finish, for a destruction that did not
     * go through close; the released flag stops a second run.
     */
    override fun onDestroy() {
        if (!released) {
            released = true
            savePosition()
            stopCast(resume = false)
            player?.runCatching {
                close()
                destroy()
            }
            player = null
        }
        super.onDestroy()
    }

    /**
     * Keeps inPip in step with the window mode so PlayerScreen hides the gesture and control
     * layers in PiP and restores them afterwards.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        inPip = isInPip
        // Bars can reappear on leaving PiP, so they are hidden again.
        if (!isInPip) hideSystemBars()
    }

    internal fun enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(this, "当前系统不支持画中画", Toast.LENGTH_SHORT).show()
            return
        }
        // An unknown size falls back to 16:9.
        val w = if (videoWidth > 0) videoWidth else 16
        val h = if (videoHeight > 0) videoHeight else 9
        // 系统要求高宽比在约 [0.42, 2.38] 区间内，超出会抛异常
        val ratio = (w.toFloat() / h.toFloat()).coerceIn(0.42f, 2.38f)
        // The ratio is turned into a fraction over 1000: 1920x800 gives 2.4, clamped to 2.38, so
        // 2380/1000; the 16:9 fallback gives 1777/1000.
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational((ratio * 1000).toInt(), 1000))
            .build()
        // Any failure to enter PiP is reported with a toast rather than crashing.
        runCatching { enterPictureInPictureMode(params) }
            .onFailure {
                Toast.makeText(this, "无法进入画中画", Toast.LENGTH_SHORT).show()
            }
    }

    // ---------------- 方向 ----------------

    internal fun toggleOrientation() {
        // Picks the opposite of the current orientation; the sensor variants still allow both
        // directions within the chosen one.
        requestedOrientation =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        touch++
    }

    // ---------------- 投屏 ----------------

    internal fun searchDevices() {
        // A new search replaces the old one and starts from an empty list.
        searchJob?.cancel()
        devices.clear()
        searching = true
        searchJob = lifecycleScope.launch {
            runCatching {
                // Each discovered device is added on the UI thread, because devices is snapshot
                // state read by the dialog, and a device whose controlUrl is already listed is
                // skipped.
                Dlna.discover(this@PlayerActivity) { d ->
                    runOnUiThread {
                        if (devices.none { it.controlUrl == d.controlUrl }) devices.add(d)
                    }
                }
            }
            // Reached once discover returns or throws, since runCatching swallows the failure.
            searching = false
        }
    }

    /**
     * 投屏到电视：经 [CastRelay] 暴露播放地址，再用 DLNA 推送，成功后跳到当前进度。
     */
    internal fun startCast(device: DlnaDevice) {
        // Closes the picker and stops the search before connecting.
        castDialog = false
        searchJob?.cancel()
        // Captured before pausing, in ms. It is handed to the TV in whole seconds. When switching
        // devices it is where the current TV is, since the local position stands still meanwhile.
        val previous = castDevice
        // For example, a TV at castPosition 125 resumes at 125000 ms, while local position 65400
        // resumes at 65400 ms.
        val resumeMs = if (previous != null) castPosition * 1000 else position
        // Local playback is paused while the TV takes over; on failure it resumes below.
        player?.pause()
        // The connecting message reuses the loading overlay and is cleared after success or
        // failure.
        loading = "正在连接 ${device.name}"
        lifecycleScope.launch {
            runCatching {
                // The relay for a previous device is closed before exposing the url again, so
                // switching devices keeps at most one relay; the previous TV is stopped too.
                relay?.close()
                if (previous != null && previous.controlUrl != device.controlUrl) runCatching { Dlna.stop(previous) }
                // The relay exposes the url at an address reachable through the device's
                // localAddress, and the TV is handed the returned uri rather than the original
                // url.
                val (r, uri) = CastRelay.expose(url, device.localAddress)
                relay = r
                Dlna.play(device, uri, title)
                // Starts under 5 s are not seeked; otherwise whole seconds are sent, so 65400 ms
                // becomes 65 s.
                if (resumeMs > 5000) {
                    // 稍等电视起播后再跳到当前进度，跳转失败不影响投屏
                    delay(1500)
                    // A seek failure is swallowed so the cast still counts as started.
                    runCatching { Dlna.seek(device, resumeMs / 1000) }
                }
            }.onSuccess {
                // Setting castDevice switches the UI to CastPanel and starts the per-second TV
                // poll, whose effect is keyed on it.
                castDevice = device
                castPlaying = true
                castPosition = resumeMs / 1000
                // The local duration is used until the TV reports its own.
                castDuration = duration / 1000
            }.onFailure {
                // On failure the new relay is closed and local playback resumes.
                relay?.close()
                relay = null
                Toast.makeText(this@PlayerActivity, "投屏失败，请确认设备与手机在同一 Wi-Fi 下",
                    Toast.LENGTH_LONG).show()
                player?.play()
            }
            // Cleared on both paths, after the seek delay when there was one.
            loading = null
        }
    }

    /**
     * Clears cast state first so the UI leaves CastPanel at once. When resume is true, the local
     * core seeks to the TV's last polled position and plays.
     */
    private fun stopCast(resume: Boolean) {
        val device = castDevice
        castDevice = null
        // The relay is taken out before closing so a later startCast cannot close it a second
        // time.
        val r = relay
        relay = null
        if (device != null) {
            val resumeMs = castPosition * 1000
            // GlobalScope is not cancelled with the activity, so stopping the TV and closing the
            // relay still run when this is called from close or onDestroy.
            GlobalScope.launch(Dispatchers.IO) {
                runCatching { Dlna.stop(device) }
                r?.close()
            }
            // For example, castPosition 125 seeks the core to 125000 ms, clamped by seekTo; a TV
            // position of 0 skips the seek.
            if (resume) {
                if (resumeMs > 0) seekTo(resumeMs)
                player?.play()
            }
        } else r?.close()
    }

    // ---------------- 界面 ----------------

    @Composable
    internal fun PlayerScreen() {
        // While locked, Back only warns; otherwise it closes with the usual save and release.
        BackHandler {
            if (locked) {
                Toast.makeText(this, "屏幕已锁定，请先解锁", Toast.LENGTH_SHORT).show()
            } else {
                close()
            }
        }
        // 每 500ms 同步本地播放的时长与进度
        LaunchedEffect(Unit) {
            while (isActive) {
                val p = player
                // Skipped while dragging so a gesture's target is not overwritten, and while
                // casting because the local core is paused.
                if (p != null && !dragging && castDevice == null) {
                    val d = p.duration
                    if (d > 0) duration = d
                    // Position is only read while playing, so a seek made while paused keeps its
                    // value.
                    if (playing) position = p.position
                }
                delay(500)
            }
        }
        // 投屏时每秒轮询电视的进度与播放状态
        LaunchedEffect(castDevice) {
            // The effect restarts whenever castDevice changes and ends when it becomes null.
            val device = castDevice ?: return@LaunchedEffect
            while (isActive) {
                delay(1000)
                // Updates are skipped while the user drags the cast slider, so the thumb does not
                // jump.
                if (castSeeking) continue
                // A null reply from the TV leaves the last known values unchanged.
                Dlna.position(device)?.let { pos ->
                    castPosition = pos.positionSec
                    if (pos.durationSec > 0) castDuration = pos.durationSec
                }
                Dlna.isPlaying(device)?.let { castPlaying = it }
            }
        }
        // 播放中无操作 4 秒后自动收起控制条
        LaunchedEffect(controls, playing, touch, dragging) {
            // Any change to these keys, including a touch increment, restarts the 4 s wait; a
            // pause or a drag cancels hiding.
            if (controls && playing && !dragging) {
                delay(4000)
                controls = false
            }
        }
        // Each new hint clears itself 700 ms later unless a drag is in progress; drag end and
        // cancel clear it themselves.
        LaunchedEffect(hint) {
            if (hint != null && !dragging) {
                delay(700)
                hint = null
            }
        }
        // Later children draw on top, so StatusOverlay stays visible over both the local UI and
        // the cast panel.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            VideoSurface()
            // While casting, the cast panel replaces gestures, subtitles and controls; in PiP only
            // the video and the status overlay remain.
            if (castDevice != null) {
                CastPanel()
            } else if (!inPip) {
                GestureLayer()
                // The subtitle moves up while controls are shown so the bottom bar does not cover
                // it.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(start = 32.dp, end = 32.dp, bottom = if (controls) 110.dp else 36.dp)
                            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Controls()
                HintPill()
            }
            StatusOverlay()
        }
        if (castDialog) CastDialog()
    }

    /**
     * Sizes the surface: fills the container, or in crop mode scales the video to cover it, and
     * creates the core on the surface's first creation.
     */
    @Composable
    private fun VideoSurface() {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val density = LocalDensity.current
            val maxW = constraints.maxWidth.toFloat()
            val maxH = constraints.maxHeight.toFloat()
            // Crop example: a 2400x1080 container with a 1920x1080 video gives scales 1.25 and
            // 1.0; the larger, 1.25, makes 2400x1350, so 135 px are cut off at top and bottom.
            val modifier = if (crop && videoWidth > 0 && videoHeight > 0 && !inPip) {
                // 裁切填充：按较大缩放比放大画面，超出部分被裁掉
                val scale = max(maxW / videoWidth, maxH / videoHeight)
                with(density) {
                    Modifier.requiredSize((videoWidth * scale).toDp(), (videoHeight * scale).toDp())
                }
            } else {
                Modifier.fillMaxSize()
            }
            // The factory runs when the view is created; initPlayer's null guard keeps it to one
            // core.
            AndroidView(
                factory = { context ->
                    SurfaceView(context).also { initPlayer(it) }
                },
                modifier = modifier,
            )
        }
    }

    /**
     * Double taps on the left or right third seek 10 s and the middle toggles play, for example x
     * < 300 or x > 600 on a 900 px width. A long press boosts speed until release, and a tap
     * toggles controls even while locked so the lock button can be reached.
     */
    @Composable
    private fun GestureLayer() {
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(locked) {
                    detectTapGestures(
                        onDoubleTap = { offset ->
                            if (locked) return@detectTapGestures
                            if (offset.x < size.width / 3f) {
                                // seekTo clamps, so 10 s back from 4 s lands on 0.
                                seekTo(position - 10000)
                                hint = Hint(Icons.Rounded.Replay10, "快退 10 秒")
                            } else if (offset.x > size.width * 2 / 3f) {
                                seekTo(position + 10000)
                                hint = Hint(Icons.Rounded.Forward10, "快进 10 秒")
                            } else {
                                togglePlay()
                            }
                        },
                        onLongPress = {
                            // 长按临时倍速（至少 2 倍）
                            if (!locked && playing && !isLive) {
                                // Boost doubles the chosen speed with a floor of 1x before
                                // doubling: 75 gives 200 and 150 gives 300.
                                boosting = true
                                applySpeed(max(speed, 100) * 2)
                            }
                        },
                        onPress = {
                            tryAwaitRelease()
                            if (boosting) {
                                // onPress waits for every release, so boost ends whenever the
                                // finger lifts, and the chosen speed is sent again.
                                boosting = false
                                applySpeed(speed)
                            }
                        },
                        onTap = {
                            controls = !controls
                            touch++
                        },
                    )
                }
                .pointerInput(locked) {
                    // Both pointerInput blocks are keyed on locked, so they restart when it
                    // changes; while locked, no drag detector runs at all.
                    if (locked) return@pointerInput
                    // Mode is decided once per drag and keeps that drag on seek, brightness or
                    // volume even if the direction later changes.
                    var mode = 0          // 0 未定，1 进度，2 亮度，3 音量
                    var startX = 0f
                    var dx = 0f
                    var dy = 0f
                    var basePosition = 0
                    var baseValue = 0f
                    var target = 0
                    // Read once per pointerInput block and used both for the starting fraction and
                    // for converting the fraction back to an index.
                    val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    detectDragGestures(
                        onDragStart = { offset ->
                            mode = 0
                            startX = offset.x
                            dx = 0f
                            dy = 0f
                        },
                        onDragEnd = {
                            if (mode == 1) seekTo(target)
                            dragging = false
                            hint = null
                        },
                        onDragCancel = {
                            dragging = false
                            hint = null
                        },
                    ) { change, amount ->
                        change.consume()
                        // Offsets add up from drag start so the mode test and the values below use
                        // the total movement.
                        dx += amount.x
                        dy += amount.y
                        if (mode == 0) {
                            // No mode is chosen until either axis passes 24 px.
                            if (abs(dx) < 24f && abs(dy) < 24f) return@detectDragGestures
                            // A horizontal drag seeks only for non-live media of known duration;
                            // otherwise mode stays 0 and the next move is tested again. A vertical
                            // drag picks brightness or volume by whether it started in the left or
                            // right half.
                            mode = if (abs(dx) > abs(dy)) {
                                if (!isLive && duration > 0) 1 else 0
                            } else if (startX < size.width / 2f) 2 else 3
                            if (mode == 0) return@detectDragGestures
                            dragging = true
                            // The base values are taken once, when the mode is chosen, so each
                            // later move is measured from them.
                            basePosition = position
                            baseValue = when (mode) {
                                // A negative window brightness means no override is set, so the
                                // drag starts from 0.5.
                                2 -> window.attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
                                3 -> audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume
                                else -> 0f
                            }
                        }
                        when (mode) {
                            1 -> {
                                // 横滑满屏宽最多调 5 分钟（不超过总时长）
                                val range = min(duration, 300000)
                                // Full width covers at most 5 minutes: for a 1 h video, dragging
                                // half the width adds 150000 ms; for a 2 min video, full width
                                // spans the whole video. The seek happens only on drag end.
                                target = (basePosition + dx / size.width * range).roundToInt()
                                    .coerceIn(0, duration)
                                // Integer division truncates toward zero, so -1500 ms shows as -1
                                // s.
                                val delta = (target - basePosition) / 1000
                                // The rewind icon reused here is Replay10 even when the jump is
                                // not 10 s.
                                val icon = if (delta >= 0) Icons.Rounded.FastForward else Icons.Rounded.Replay10
                                hint = Hint(
                                    icon,
                                    "${clock(target)} / ${clock(duration)}   ${if (delta >= 0) "+" else ""}${delta}秒",
                                )
                            }
                            2 -> {
                                // Dragging up (negative dy) raises the value, and a full-height
                                // drag moves it by 1.2; the result stays within [0.01, 1].
                                val value = (baseValue - dy / size.height * 1.2f).coerceIn(0.01f, 1f)
                                window.attributes = window.attributes.apply { screenBrightness = value }
                                hint = Hint(Icons.Rounded.BrightnessMedium, "亮度 ${(100 * value).roundToInt()}%", value)
                            }
                            3 -> {
                                val value = (baseValue - dy / size.height * 1.2f).coerceIn(0f, 1f)
                                // The fraction is rounded to a volume index: a max of 15 and 0.5
                                // give 8; flag 0 shows no system volume UI.
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * value).roundToInt(), 0)
                                hint = Hint(Icons.AutoMirrored.Rounded.VolumeUp, "音量 ${(100 * value).roundToInt()}%", value)
                            }
                        }
                    }
                }
        )
    }

    /**
     * A gesture hint wins over the boost pill, so the boost pill shows only while no other hint is
     * active.
     */
    @Composable
    private fun HintPill() {
        val boost = if (boosting) {
            // Uses the same max(speed, 100) * 2 formula as the long press, so the text matches the
            // speed sent to the core: 125 shows "2.5x".
            Hint(Icons.Rounded.FastForward, "${speedLabel(max(speed, 100) * 2)} 倍速播放中")
        } else null
        val shown = hint ?: boost ?: return
        Box(
            Modifier.fillMaxSize().padding(top = 56.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Surface(shape = RoundedCornerShape(24.dp), color = Color.Black.copy(alpha = 0.65f)) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(shown.icon, null, Modifier.size(20.dp), tint = Color.White)
                    Text(shown.text, color = Color.White)
                }
            }
        }
    }

    @Composable
    private fun StatusOverlay() {
        // error wins over loading, and nothing is drawn when both are null.
        val message = error ?: loading ?: return
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color.Black.copy(alpha = 0.6f)) {
                Column(
                    Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The spinner shows only for loading, never next to an error.
                    if (error == null) {
                        CircularProgressIndicator(Modifier.size(32.dp), strokeWidth = 3.dp)
                        Spacer(Modifier.height(12.dp))
                    }
                    Text(message, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    // The buttons are hidden in PiP, where they could not be used.
                    if (error != null && !inPip) {
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { close() }) { Text("返回") }
                            // Opening in another app is offered only in local mode.
                            if (localFile != null) {
                                Button(onClick = { openExternally() }) { Text("用其他应用打开") }
                            }
                        }
                    }
                }
            }
        }
    }

    /** 控制条：锁定按钮常显，其余（顶栏、播放键、进度与倍速/裁切/旋转）在未锁定时显示。 */
    @Composable
    private fun Controls() {
        // Keeps the controls clear of the display cutout.
        val safe = Modifier.windowInsetsPadding(WindowInsets.displayCutout)
        // The lock button follows controls alone, so it stays reachable while locked.
        AnimatedVisibility(controls, enter = fadeIn(), exit = fadeOut()) {
            with(ControlsLockButton(safe, this@PlayerActivity)) { Content() }
        }
        // The remaining controls also need the screen to be unlocked.
        AnimatedVisibility(controls && !locked, enter = fadeIn(), exit = fadeOut()) {
            PlayerActivityControls(safe, this@PlayerActivity)(this)
        }
    }

    /**
     * A circular button drawn over a translucent black fill; big selects 72 dp with a 40 dp icon,
     * otherwise 48 dp with a 26 dp icon.
     */
    @Composable
    internal fun RoundButton(
        icon: ImageVector,
        desc: String,
        big: Boolean = false,
        onClick: () -> Unit,
    ) {
        Box(
            Modifier
                .size(if (big) 72.dp else 48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, desc, Modifier.size(if (big) 40.dp else 26.dp), tint = Color.White)
        }
    }

    @Composable
    private fun CastPanel() {
        // Returns when casting stopped before this composition ran.
        val device = castDevice ?: return

        // Works in seconds: position 5 with -10 gives 0. The value is updated optimistically
        // before the TV confirms, and seek errors are ignored.
        fun castSeekBy(deltaSec: Int) {
            val target = (castPosition + deltaSec).coerceIn(0, max(castDuration, 0))
            castPosition = target
            // Runs the seek on lifecycleScope so the button press does not wait on the network.
            lifecycleScope.launch { runCatching { Dlna.seek(device, target) } }
        }

        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.88f))
                .windowInsetsPadding(WindowInsets.displayCutout)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Rounded.CastConnected,
                null,
                Modifier.size(52.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "正在投屏到 ${device.name}",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                title,
                color = Color.White.copy(alpha = 0.7f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(14.dp))
            // Remembered across recompositions so the thumb holds its value between drag events.
            var seekValue by remember { mutableFloatStateOf(0f) }
            Row(Modifier.widthIn(max = 560.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    clock((if (castSeeking) seekValue.toInt() else castPosition) * 1000),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The range is at least 0..1 so it is never empty while castDuration is 0, and the
                // slider is disabled then. On release, castSeeking is cleared only after the seek
                // call returns, so polling resumes after the TV has moved.
                Slider(
                    value = if (castSeeking) seekValue else castPosition.toFloat(),
                    onValueChange = {
                        castSeeking = true
                        seekValue = it
                    },
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    enabled = castDuration > 0,
                    valueRange = 0f..max(castDuration, 1).toFloat(),
                    onValueChangeFinished = {
                        val target = seekValue.toInt()
                        castPosition = target
                        lifecycleScope.launch {
                            // Seek errors are swallowed so castSeeking is still cleared.
                            runCatching { Dlna.seek(device, target) }
                            castSeeking = false
                        }
                    },
                    colors = SliderDefaults.colors(inactiveTrackColor = Color.White.copy(alpha = 0.3f)),
                )
                Text(
                    clock(castDuration * 1000),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoundButton(Icons.Rounded.Replay10, "快退 10 秒") { castSeekBy(-10) }
                RoundButton(
                    if (castPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (castPlaying) "暂停" else "播放",
                    big = true,
                ) {
                    // The button flips at once, and the previous state is passed on so the TV is
                    // told which way to toggle.
                    val wasPlaying = castPlaying
                    castPlaying = !wasPlaying
                    lifecycleScope.launch { togglePlaybackOnCast(wasPlaying, device) }
                }
                RoundButton(Icons.Rounded.Forward10, "快进 10 秒") { castSeekBy(10) }
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Reopens the device picker with a fresh search; choosing a device calls startCast
                // while the current cast is still active.
                FilledTonalButton(onClick = {
                    castDialog = true
                    searchDevices()
                }) { Text("切换设备") }
                // Stops casting and resumes local playback from the TV's position.
                Button(onClick = { stopCast(resume = true) }) { Text("退出投屏") }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "投屏期间请保持本页面打开，手机与电视需在同一 Wi-Fi 下",
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    @Composable
    private fun CastDialog() {
        // Dismissing the dialog also stops any search that is still running.
        Dialog(onDismissRequest = {
            castDialog = false
            searchJob?.cancel()
            searching = false
        }) {
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Column(Modifier.padding(24.dp)) {
                    Text("选择投屏设备", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(12.dp))
                    // Shows the empty state as "searching" or "none found", depending on whether a
                    // search is still running.
                    if (devices.isEmpty()) {
                        Text(
                            if (searching) "正在搜索设备…" else "未发现设备",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Choosing a device calls startCast, which closes this dialog.
                    devices.forEach { d ->
                        TextButton(onClick = { startCast(d) }, modifier = Modifier.fillMaxWidth()) {
                            Text(d.name)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        if (searching) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            TextButton(onClick = { searchDevices() }) { Text("重新搜索") }
                        }
                    }
                }
            }
        }
    }
}

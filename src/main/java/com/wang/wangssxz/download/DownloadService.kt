/*
 * Runs a foreground service that stays up while DownloadEngine has active tasks and shows one
 * ongoing notification with their combined speed and progress. The notification is rebuilt every
 * second. The companion's static running flag is shared between the live instance and sync(), so
 * sync() starts the service only when no instance has claimed it and tasks are active. The refresh
 * loop stops the service once activeCount reaches zero, and onDestroy tears down the coroutine
 * scope and the notification. notifyFinished posts separate, dismissable completion notices on a
 * second channel when a preference allows it.
 */
package com.wang.wangssxz.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.wang.wangssxz.MainActivity
import com.wang.wangssxz.R
import com.wang.wangssxz.core.Format
import com.wang.wangssxz.core.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random

class DownloadService : Service() {

    /**
     * The loop runs on the main thread, but delay suspends instead of blocking it. Cancelling this
     * scope in onDestroy ends the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before startForeground so that sync() makes no second start request while this
        // instance lives. The refresh loop, when it stops the service, or onDestroy clears it.
        running = true
        ensureChannels(this)
        val notification = build()
        // From Q on, the three-argument overload also declares the data-sync foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(ID, notification)
        }
        // 每秒刷新一次通知；无活跃任务时结束服务，避免常驻。
        job = scope.launch {
            while (isActive) {
                delay(1000)
                // The first check comes after one delay, so a service started with no active tasks
                // still lives about a second.
                if (DownloadEngine.activeCount == 0) {
                    // Cleared before stopping, so a task started from now on starts the service
                    // again rather than relying on this dying instance.
                    running = false
                    stopSelf(); break
                }
                // Posting under the same ID replaces the foreground notification in place instead
                // of adding a new one.
                getSystemService(NotificationManager::class.java)?.notify(ID, build())
            }
        }
    }

    override fun onDestroy() {
        running = false
        job?.cancel(); scope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()
    }

    // 前台服务超时：暂停全部任务并结束服务。
    override fun onTimeout(startId: Int, fgsType: Int) {
        DownloadEngine.pauseAll()
        stopSelf()
    }

    /**
     * NOT_STICKY means the system does not recreate the service after killing it, so a later
     * sync() call has to start it again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        START_NOT_STICKY

    private fun build(): Notification {
        val tasks = DownloadEngine.tasks.value
        // This local list shadows the companion's running flag; it holds only tasks whose own
        // running is true.
        val running = tasks.filter { it.running }
        val speed = running.sumOf { it.speed }
        val total = running.sumOf { it.total }
        val done = running.sumOf { it.downloaded }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(if (running.isEmpty()) "随身下载" else "正在下载 ${running.size} 个任务")
            .setContentText(if (running.isEmpty()) "运行中...." else Format.speed(speed))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .apply {
                // Progress is scaled to 0..1000, multiplying before dividing to keep integer
                // precision. For example, done 250 of total 1000 gives 250. When total is 0 the
                // bar is left out, which also avoids dividing by zero.
                if (total > 0) setProgress(1000, ((done * 1000) / total).toInt(), false)
            }
            .build()
    }

    companion object {
        private const val CHANNEL_SERVICE = "downid"
        private const val CHANNEL_DONE = "down_done"
        private const val ID = 1

        /**
         * Volatile because sync() may read this on other threads while the service writes it on
         * the main thread.
         */
        @Volatile
        private var running = false

        private fun ensureChannels(context: Context) {
            // Channels exist only from O on; on older versions builders ignore the channel id.
            // Creating an existing channel again does not change it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_SERVICE, "下载服务", NotificationManager.IMPORTANCE_LOW)
            )
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_DONE, "下载完成", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        fun sync(context: Context) {
            if (!running && DownloadEngine.activeCount != 0) {
                // Failures from starting the service, such as the platform refusing a background
                // start, are swallowed, and the running flag stays false.
                runCatching { ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java)) }
            }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, DownloadService::class.java)) }
        }

        fun notifyFinished(context: Context, name: String) {
            // No completion notice is posted when Prefs.on("tz") is false.
            if (!Prefs.on("tz")) return
            runCatching {
                ensureChannels(context)
                val intent = Intent(context, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_OPEN, "completed")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Request code 1 differs from the 0 used in build(), so this PendingIntent, with
                // its extra, does not replace the plain one that opens MainActivity.
                val pending = PendingIntent.getActivity(
                    context, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val notification = NotificationCompat.Builder(context, CHANNEL_DONE)
                    .setSmallIcon(R.drawable.ic_stat_download)
                    .setContentTitle("下载完成")
                    .setContentText(name)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build()
                // A random ID from 10 to 9999 gives each completion its own notification, apart
                // from the service's ID 1.
                context.getSystemService(NotificationManager::class.java)
                    ?.notify(Random.nextInt(10, 10000), notification)
            }
        }
    }
}

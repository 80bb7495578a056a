/*
 * Keeps the download task list in memory, shows it to the UI, and moves finished tasks to a
 * completed-records file. `start` loads the list once from the resume file and launches a 400 ms
 * poll loop. Each `tick` asks the HTTP or XL backend for every running task's status, updates
 * progress, fails broken tasks, and moves at most one finished task to the completed file. Control
 * calls (start, pause, delete) change `list` under `lock` and then call `DownloadService.sync`
 * after the lock is released. `init` must run before `start`, because `app` is lateinit.
 */
package com.wang.wangssxz.download

import android.content.Context
import android.util.Log
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.util.Textutil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 下载引擎：
 * 1. 启动时读取下载中记录表 → 周期轮询驱动各任务；
 * 2. 任务变化写回记录文件，任务完成时移入已完成记录并通知 UI。
 *
 * 下载后端：磁力/种子/ed2k 走 [XL]，http/https 直链走 [HttpDownloader]。两者在记录里
 * 都是 DownTask，共用记录表、并发上限、notification 同步与完成回调。
 */
object DownloadEngine {

    private const val TAG = "DownloadEngine"
    /**
     * `SupervisorJob` keeps the scope alive if the poll coroutine throws.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards `list`, `loaded` and every rewrite of the record files.
     */
    private val lock = Any()

    private val list = mutableListOf<DownTask>()
    private val _tasks = MutableStateFlow<List<DownTask>>(emptyList())
    val tasks: StateFlow<List<DownTask>> = _tasks

    /** 每完成一个任务 +1，供完成列表页监听刷新 */
    val completedVersion = MutableStateFlow(0)

    /**
     * The resume file is read only on the first `start`. Later calls only relaunch the poll loop
     * if it has stopped.
     */
    private var loaded = false
    private var pollJob: Job? = null
    private lateinit var app: Context

    /** 正在下载的任务数 */
    val activeCount: Int
        get() = synchronized(lock) { list.count { it.running } }

    /**
     * Must be called before `start` or `startDown`. Otherwise reading `app` throws
     * `UninitializedPropertyAccessException`.
     */
    fun init(context: Context) { app = context.applicationContext }

    /** 读取记录表，启动轮询。 */
    fun start() {
        XL.init(app)
        synchronized(lock) {
            if (!loaded) {
                loaded = true
                Paths.ensureDirs()
                list.clear()
                list.addAll(readRecords(Paths.resumeFile))
                publish()
            }
        }
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                delay(400)
                tick()
            }
        }
    }

    /**
     * Publishes a copy, so later edits to `list` do not change the value collectors already hold.
     */
    private fun publish() { _tasks.value = list.toList() }

    /**
     * Rewrites the whole resume file as one `toLine` per task, each ending in CRLF. An I/O error
     * is only logged.
     */
    private fun persist() {
        runCatching {
            Paths.ensureDirs()
            Paths.resumeFile.writeText(list.joinToString("") { it.toLine() + "\r\n" })
        }.onFailure { Log.d(TAG, "写入出错 ${it.message}") }
    }

    /** 按后端分发起下：HTTP 走 [HttpDownloader]（tzm 带请求头等参数），其它走 [XL]。 */
    private fun startTask(t: DownTask): Long = if (t.http)
        /**
         * For HTTP tasks, the headers, the multi-thread flag and the HLS flag are all rebuilt from
         * `tzm`, so a resumed task keeps its original options.
         */
        HttpDownloader.start(t.url, t.path, t.name, HttpDownloader.decodeHeaders(t.tzm), HttpDownloader.allowsMultiThread(t.tzm), HttpDownloader.isHls(t.tzm, t.url))
    else if (t.tzm == "ed2k") XL.addLinkTask(t.url, t.path)
    else XL.addTorrentTask(t.url, t.index, t.path)

    private fun stopTask(t: DownTask) { if (t.http) HttpDownloader.stop(t.taskId) else XL.stop(t.taskId) }

    /** 删任务。HTTP 额外删本地文件；XL 交 SDK 删。 */
    private fun deleteTask(t: DownTask) {
        if (t.http) { HttpDownloader.stop(t.taskId); runCatching { File(t.path).deleteRecursively() } } else XL.delete(t.taskId, t.path)
    }

    /** 读取任务实时状态；HTTP 任务状态缓存丢失时按失败处理。 */
    private fun snapshot(t: DownTask): LongArray? {
        if (t.http) {
            // Array layout is [status, speed, downloaded, total]. A missing HTTP state reports
            // status 3, so `tick` treats the task as failed.
            val s = HttpDownloader.state(t.taskId) ?: return longArrayOf(3, 0, 0, 0)
            return longArrayOf(s.status.toLong(), s.speed, s.downloaded, s.total)
        }
        // A null or throwing XL lookup returns null, and `tick` leaves the task untouched until
        // the next poll.
        val info = runCatching { XL.info(t.taskId) }.getOrNull() ?: return null
        return longArrayOf(info.mTaskStatus.toLong(), info.mDownloadSpeed, info.mDownloadSize, info.mFileSize)
    }

    // ---------- 创建 / 控制 ----------

    /**
     * 启动下载。
     * @return 非 null 表示超过最大任务数、任务进等待区时的提示文字。
     */
    fun startDown(url: String, indexes: IntArray, names: Array<String>, tzm: String): String? {
        // Makes sure the records are loaded before names are checked for duplicates.
        start()
        var msg: String? = null
        synchronized(lock) {
            val max = Prefs.maxTasks
            for (e in indexes.indices) {
                val tName = names[e] ?: "未命名文件${System.currentTimeMillis()}"
                // Builds the save path from the name: dots become dashes and slashes become
                // underscores. For example, "a.b/c" is saved under downloadDir/a-b_c.
                var jName = Paths.downloadDir + File.separator + tName.replace(".", "-").replace("/", "_")
                // Tasks are keyed by name, so a repeated name reuses the existing entry instead of
                // adding a second one.
                val i = list.indexOfFirst { it.name == tName }
                val running = list.count { it.running }
                if (i == -1) {
                    var t = DownTask(tName, indexes[e], url, tzm, jName)
                    // When the limit is reached, the task is still added, but no backend is
                    // started for it.
                    if (running < max) t = t.copy(taskId = startTask(t))
                    else msg = if (indexes.size == 1) "正在下载任务数已最大，已添加列表稍后下载"
                               else "正在下载任务数已最大，部分任务将稍后下载"
                    list.add(t)
                } else {
                    if (running < max) {
                        val t = list[i]
                        // An existing task that is not running is restarted, with its status and
                        // speed reset.
                        if (!t.running) list[i] = t.copy(taskId = startTask(t), status = 0, speed = 0)
                    } else {
                        // When several indexes hit the limit, only the last message is returned.
                        msg = if (indexes.size == 1) "下载任务数已最大，请稍后再开启下载"
                              else "下载任务数已最大，部分任务将稍后下载"
                    }
                }
            }
            // Changes are saved and published under the lock. The service sync runs after the lock
            // is released.
            persist(); publish()
        }
        DownloadService.sync(app)
        return msg
    }

    /** 把文件名清洗成安全落盘名（去路径分隔符等非法字符），空则给默认名。 */
    fun safeName(name: String): String {
        // Turns each character in the set \ / : * ? " < > | CR LF into "_", trims, and caps the
        // result at 120 characters. For example, "a/b:c.mp4" becomes "a_b_c.mp4".
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_").trim().take(120)
        return cleaned.ifEmpty { "未命名文件${System.currentTimeMillis()}" }
    }

    /**
     * 下载 HTTP/https 直链，走 HttpDownloader，进度/暂停/续传/并发上限/notification/完成回调复用现有通道。
     *
     * - [headers] 附加请求头，经 tzm 编码进记录，续传沿用。
     * - [multiThread] false 强制单线程。
     * - [hls] 视作 HLS；为 false 时按链接是否像 M3U8 自动判定。
     */
    fun startHttp(url: String, fileName: String, headers: Map<String, String>? = null, multiThread: Boolean = true, hls: Boolean = false): String? {
        val toHls = hls || Hls.looksLike(url)
        // HLS：去掉 .m3u8 后缀，没有 .ts/.mp4 后缀时补 .ts；普通直链原样
        var name = safeName(fileName)
        // For example, "video.M3U8" becomes "video" and then "video.ts", while "clip.mp4.m3u8"
        // becomes "clip.mp4".
        if (toHls) { name = name.replace(Regex("\\.m3u8$", RegexOption.IGNORE_CASE), ""); if (!Regex("\\.(ts|mp4)$", RegexOption.IGNORE_CASE).containsMatchIn(name)) name += ".ts" }
        // A direct link is always one file at index 0. The `tzm` tag carries its headers and flags
        // into the record.
        return startDown(url, intArrayOf(0), arrayOf(name), HttpDownloader.encodeTag(headers, multiThread, toHls))
    }

    /**
     * Goes through `startDown`, so a resume obeys the task limit and the lookup by name.
     */
    fun resume(task: DownTask): String? = startDown(task.url, intArrayOf(task.index), arrayOf(task.name), task.tzm)

    fun pause(task: DownTask) {
        synchronized(lock) {
            val i = list.indexOfFirst { it.name == task.name }
            if (i < 0) return
            val t = list[i]
            if (t.running) stopTask(t)
            // Setting the id to PAUSED puts the task in the waiting area, where `tick` may restart
            // it later.
            list[i] = t.copy(taskId = DownTask.PAUSED, speed = 0)   // 等待区
            publish()
        }
        DownloadService.sync(app)
    }

    fun delete(names: Collection<String>) {
        synchronized(lock) {
            // The explicit iterator allows removing entries while looping over them.
            val it = list.iterator()
            while (it.hasNext()) {
                val t = it.next()
                if (t.name in names) { deleteTask(t); it.remove() }
            }
            persist(); publish()
        }
        DownloadService.sync(app)
    }

    fun pauseAll() {
        synchronized(lock) {
            for (i in list.indices) {
                val t = list[i]
                if (t.running) { stopTask(t); list[i] = t.copy(taskId = DownTask.PAUSED, speed = 0) }
            }
            publish()
        }
        DownloadService.sync(app)
    }

    // ---------- 轮询主循环 ----------

    private fun tick() {
        synchronized(lock) {
            // When nothing is running, the list is left alone, but the service sync below still
            // runs.
            if (list.any { it.running }) {
                var ok: DownTask? = null
                for (i in list.indices) {
                    val t = list[i]
                    if (!t.running) continue
                    val s = snapshot(t) ?: continue
                    // 0/1：更新进度；2：完成；其余：失败并停止
                    when (val st = s[0].toInt()) {
                        0, 1 -> {
                            list[i] = t.copy(status = st, speed = s[1], downloaded = s[2], total = s[3])
                        }
                        // Only the first finished task is handled per tick. Any others stay in the
                        // list and are picked up on later polls.
                        2 -> if (ok == null) ok = t
                        else -> {
                            stopTask(t)
                            // FAILED and status 3 record a failure. pause and pauseAll use PAUSED
                            // for the waiting area instead.
                            list[i] = t.copy(taskId = DownTask.FAILED, status = 3, speed = 0, total = s[3])
                        }
                    }
                }
                val f = ok
                if (f != null) {
                    // The HTTP backend's state for a finished task is dropped here. XL tasks are
                    // left as they are.
                    if (f.http) HttpDownloader.stop(f.taskId)
                    list.removeAll { it.name == f.name }
                    // If the append fails, the task is still removed and the resume file is still
                    // rewritten.
                    runCatching { Paths.completedFile.appendText(f.toLine() + "\r\n") }
                    persist()
                    completedVersion.value++
                    DownloadService.notifyFinished(app, f.name)
                    // 续上等待区
                    if (Prefs.on("lx")) {
                        val max = Prefs.maxTasks
                        val r = list.count { it.running }
                        if (r < max) {
                            val wi = list.indexOfFirst { it.paused }
                            if (wi >= 0) list[wi] = list[wi].copy(taskId = startTask(list[wi]), status = 0)
                        }
                    }
                }
                publish()
            }
        }
        // Runs on every tick, outside the lock.
        DownloadService.sync(app)
    }

    // ---------- 记录文件读写 ----------

    fun readRecords(file: File): List<DownTask> = runCatching {
        // Creates the file if it is missing. Any error gives an empty list, and lines that
        // `DownTask.parse` rejects are dropped.
        if (!file.exists()) { file.parentFile?.mkdirs(); file.createNewFile() }
        file.readLines().mapNotNull { DownTask.parse(it) }
    }.getOrDefault(emptyList())

    /**
     * Reads the file from disk on every call; nothing is cached.
     */
    fun completed(): List<DownTask> = readRecords(Paths.completedFile)

    /** 从已完成记录删除并删本地文件。 */
    fun deleteCompleted(tasks: Collection<DownTask>) {
        // A record is removed only if its serialized line matches exactly.
        val lines = tasks.map { it.toLine() }.toSet()
        // Under the lock, so a record the poll loop appends meanwhile is not overwritten.
        synchronized(lock) {
            runCatching {
                val keep = completed().filter { it.toLine() !in lines }
                Paths.completedFile.writeText(keep.joinToString("") { it.toLine() + "\r\n" })
            }
        }
        // Local files are deleted after the lock is released.
        for (t in tasks) if (t.http) runCatching { File(t.path).deleteRecursively() } else XL.delete(0, t.path)
        completedVersion.value++
    }

    fun resolveFile(savePath: String, name: String): String {
        // If savePath/name does not exist, the code tries a subfolder name from
        // `Textutil.getpath`. If that result contains "未知", or the lookup is null or throws, the
        // first path is kept.
        var f = savePath + "/" + name
        if (!File(f).exists()) runCatching {
            val nn = Textutil.getpath(savePath)
            if (!nn!!.contains("未知")) f = savePath + "/" + nn + "/" + name
        }
        return f
    }
}

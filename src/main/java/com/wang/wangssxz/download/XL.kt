/*
 * Wraps the XL download library in a process-wide singleton. It covers one-time init, parsing a
 * magnet into a cached .torrent named by its hash, creating torrent or link tasks, and querying,
 * stopping or deleting tasks by id. Most entry points catch failures and turn them into sentinel
 * results: -1 for task creation, null for lookups, or nothing for stop and delete. Callers
 * therefore check return values instead of handling exceptions.
 */
package com.wang.wangssxz.download

import android.content.Context
import android.util.Log
import com.xunlei.downloadlib.XLDownloadManager
import com.xunlei.downloadlib.XLTaskHelper
import com.xunlei.downloadlib.parameter.BtIndexSet
import com.xunlei.downloadlib.parameter.BtTaskParam
import com.xunlei.downloadlib.parameter.GetTaskId
import com.xunlei.downloadlib.parameter.TorrentInfo
import com.xunlei.downloadlib.parameter.XLTaskInfo
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * 迅雷下载引擎封装。
 */
object XL {

    private const val TAG = "XL"

    @Volatile private var inited = false
    private val helper = XLTaskHelper()
    /**
     * Each BT task gets the next value from this counter as its sequence id, starting at 1.
     */
    private val seq = AtomicInteger(0)

    @Synchronized
    fun init(context: Context) {
        // Being synchronized with the volatile flag makes a repeat or concurrent call return
        // without initialising the library twice.
        if (inited) return
        XLTaskHelper.init(context.applicationContext)
        inited = true
    }

    /** 截取磁力中的 40/32 位 btih，解析缓存按它命名 */
    fun hash(link: String): String {
        // The 40-character match is tried first because any 40-character run also contains a
        // 32-character one. The short form is used only when no 40-character run exists, and ""
        // comes back when neither matches.
        val big = Pattern.compile("[a-zA-Z0-9]{40}").matcher(link)
        if (big.find()) return big.group(0) ?: ""
        val small = Pattern.compile("[a-zA-Z0-9]{32}").matcher(link)
        if (small.find()) return small.group(0) ?: ""
        return ""
    }

    /**
     * 解析磁力成种子，结果保存到 [dir]（文件名为 hash.torrent）。
     * @return 任务号；-1 失败；-2 已有缓存
     */
    fun parseMagnet(link: String, dir: String): Long {
        File(dir).mkdirs()
        val torrent = hash(link) + ".torrent"
        // A cached torrent returns -2 without touching the library, so callers can tell "already
        // parsed" apart from a failure (-1).
        if (File(dir + torrent).exists()) return -2L
        return try {
            helper.addMagentTask(link, dir, torrent)
        } catch (e: Exception) {
            Log.d(TAG, "磁力解析出错 ${e.message}")
            -1L
        }
    }

    /** 种子内的子文件 */
    fun torrentInfo(path: String): TorrentInfo = helper.getTorrentInfo(path)

    /**
     * 只下载种子里第 [index] 个文件；多文件种子把其余文件设为不下载。
     */
    fun addTorrentTask(torrentPath: String, index: Int, savePath: String): Long {
        return try {
            // Locking on the object serialises task creation, so torrent lookup, creation,
            // deselection and start for one task are not interleaved with another.
            synchronized(this) {
                val info = TorrentInfo()
                XLDownloadManager.getInstance().getTorrentInfo(torrentPath, info)
                // Missing sub-file info counts as no files, so nothing is deselected.
                val files = info.mSubFileInfo ?: emptyArray()
                val param = BtTaskParam().apply {
                    setCreateMode(1)
                    setFilePath(savePath)
                    setMaxConcurrent(3)
                    setSeqId(seq.incrementAndGet())
                    setTorrentPath(torrentPath)
                }
                val id = GetTaskId()
                XLDownloadManager.getInstance().createBtTask(param, id)
                // For example, a 4-file torrent with index 2 deselects [0, 1, 3]. A single-file
                // torrent skips deselection.
                val deselect = files.indices.filter { it != index }
                if (files.size > 1 && deselect.isNotEmpty()) {
                    val set = BtIndexSet(deselect.size)
                    deselect.forEachIndexed { i, v -> set.mIndexSet[i] = v }
                    XLDownloadManager.getInstance().deselectBtSubTask(id.taskId, set)
                }
                XLDownloadManager.getInstance().setTaskLxState(id.taskId, 0, 1)
                XLDownloadManager.getInstance().startTask(id.taskId, false)
                // The task id becomes the result of both the synchronized block and the try.
                id.taskId
            }
        } catch (e: Throwable) {
            Log.d(TAG, "添加种子下载任务出错 ${e.message}")
            -1L
        }
    }

    /** 添加普通/迅雷链接下载任务 */
    fun addLinkTask(url: String, savePath: String): Long {
        return try {
            helper.addThunderTask(url, savePath, null)
        } catch (e: Throwable) {
            Log.d(TAG, "添加链接任务出错 ${e.message}")
            -1L
        }
    }

    fun fileName(url: String): String? {
        return try { helper.getFileName(url) } catch (e: Throwable) { null }
    }

    fun info(taskId: Long): XLTaskInfo = helper.getTaskInfo(taskId)

    fun stop(taskId: Long) {
        // Failures in stop and delete are silently ignored, so callers get no signal if a task was
        // not stopped or removed.
        try { helper.stopTask(taskId) } catch (e: Throwable) {}
    }

    fun delete(taskId: Long, savePath: String) {
        try { helper.deleteTask(taskId, savePath) } catch (e: Throwable) {}
    }

    /** 本地文件转本地播放地址；路径为空或出错时返回 null */
    fun localUrl(filePath: String?): String? {
        // A null or blank path returns null without calling the library.
        if (filePath.isNullOrBlank()) return null
        return try { helper.getLoclUrl(filePath) } catch (e: Throwable) { null }
    }
}

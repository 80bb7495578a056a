/*
 * Holds one download's persisted fields and its live progress. toLine writes url, index, path,
 * name and tzm between fixed markers in the order parse reads them. progress is downloaded over
 * total clamped to 0..1, so 50 of 200 gives 0.25 and a zero total gives 0.
 */
package com.wang.wangssxz.download

import com.wang.wangssxz.util.Textutil

import kotlin.ranges.coerceIn

/**
 * 一条下载任务，可序列化为一行文本并由 parse 恢复。
 * 字段键名：链接/索引/位置/标题/特征/结尾。
 */
data class DownTask(
    val name: String,          // 标题
    val index: Int,            // 索引
    val url: String,           // 链接
    val tzm: String,           // 特征
    val path: String,          // 位置
    val taskId: Long = DownTask.PAUSED,
    val status: Int = 0,
    val speed: Long = 0,
    val downloaded: Long = 0,
    val total: Long = 0
) {
    /**
     * taskId encodes the state: a positive value means running, PAUSED and FAILED are sentinels,
     * and -1 also counts as failed.
     */
    val running: Boolean get() = taskId > 0
    val http: Boolean get() = HttpDownloader.isHttp(tzm)
    val paused: Boolean get() = taskId == PAUSED
    val failed: Boolean get() = taskId == FAILED || taskId == -1L

    companion object {
        const val PAUSED = -3L
        const val FAILED = -4L

        fun parse(line: String): DownTask? {
            val link = Textutil.getInsideString(line, "链接=", "索引=")
            val idxStr = Textutil.getInsideString(line, "索引=", "位置=")
            val idx = idxStr.toIntOrNull() ?: return null
            val where = Textutil.getInsideString(line, "位置=", "标题=")
            val title = Textutil.getInsideString(line, "标题=", "特征=")
            val tzm = Textutil.getInsideString(line, "特征=", "结尾=")
            // The index must parse as an Int, and the link, path and title must be non-empty,
            // otherwise parse returns null; tzm may be empty.
            if (link.isEmpty() || where.isEmpty() || title.isEmpty()) return null
            // A restored task keeps the default taskId, so it starts paused.
            return DownTask(name = title, index = idx, url = link, tzm = tzm, path = where)
        }
    }

    /** 序列化为可由 parse 恢复的一行。 */
    fun toLine(): String = "链接=${url}索引=${index}位置=${path}标题=${name}特征=${tzm}结尾="

    // 展示
    val progress: Float get() = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
}

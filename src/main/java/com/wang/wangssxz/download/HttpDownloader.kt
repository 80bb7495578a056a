/*
 * Downloads a direct HTTP link into a file, either as one stream or as byte ranges fetched in
 * parallel, and keeps progress that callers poll by id. start launches a retrying coroutine that
 * calls Hls.download or download. download probes the size and content type, then picks segmented
 * or single. Segment positions live in a Parts record saved next to the target, so a later run
 * whose file length matches can resume each range. Request options travel in a tag string, which
 * decodeHeaders, isHls and allowsMultiThread read back.
 */
package com.wang.wangssxz.download

import android.util.Base64
import android.util.Log
import com.wang.wangssxz.core.Http
import com.wang.wangssxz.core.Prefs
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * HTTP 直链多线程下载器（Range 分段 + 断点续传）。
 * 线程数由 httpThreads 设置。直接写入目标文件；
 * 分段位置落盘到旁路记录文件，重启后断点续传。
 */
object HttpDownloader {

    const val TAG = "http"

    /**
     * Written by the download coroutine and read by whoever polls state(id). Volatile fields let
     * readers on other threads see fresh values. In this file, status becomes 1 when bytes start
     * flowing, 2 on success, and 3 once retries run out.
     */
    class State {
        @Volatile var downloaded = 0L
        @Volatile var total = 0L
        @Volatile var speed = 0L          // 字节/秒
        @Volatile var status = 0          // 0 未开始 1 下载中 2 完成 3 失败
        /**
         * Set by start right after launch and cancelled by stop.
         */
        var job: Job? = null
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by the id that start returns. stop removes the entry, so state(id) gives null
     * afterwards.
     */
    private val states = ConcurrentHashMap<Long, State>()
    /**
     * Incremented before each use, so every start call gets a distinct id.
     */
    private val nextId = AtomicLong(2_000_000_000L)

    const val MAX_THREADS = 16
    const val DEFAULT_THREADS = 4
    // 不小于 4MB 的文件才启用多线程分段
    private const val MIN_SPLIT_SIZE = 4L * 1024 * 1024

    /**
     * Clamps the stored setting, so 0 becomes 1 and 40 becomes 16.
     */
    fun getThreads(): Int = Prefs.int("httpThreads", DEFAULT_THREADS).coerceIn(1, MAX_THREADS)
    /**
     * Matches the bare tag or a tag with a payload after the bar; a string like httpx does not
     * match.
     */
    fun isHttp(tzm: String) = tzm == TAG || tzm.startsWith("$TAG|")

    // tzm 形如 "http" 或 "http|<base64JSON请求头>"（同时携带 UA/Cookie/Referer 等）
    fun encodeTag(headers: Map<String, String>?, multiThread: Boolean = true, hls: Boolean = false): String {
        // The bare tag is used only when there is nothing to carry.
        if (headers.isNullOrEmpty() && multiThread && !hls) return TAG
        // 特殊标记用 # 前缀，与真实请求头区分
        val raw = headers.orEmpty()
        // Drops caller keys that begin with #, so they cannot pose as the flags added next.
        val clean = buildMap { raw.forEach { (k, v) -> if (!k.startsWith("#")) put(k, v) } }
        // Flags are added only when set, e.g. multiThread=false with {Referer: x} gives {Referer:
        // x, #single: 1}.
        val all = clean + (if (multiThread) emptyMap() else mapOf(KEY_SINGLE to "1")) + (if (hls) mapOf(KEY_HLS to "1") else emptyMap())
        val json = JSONObject(all).toString()
        return "$TAG|" + Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)
    }

    private const val KEY_SINGLE = "#single"   // 该地址强制单线程下载
    private const val KEY_HLS = "#hls"         // m3u8 链接，按分片下载再合并

    /**
     * Returns every stored key, flags included; a tag with no bar or an empty payload gives an
     * empty map.
     */
    private fun decodeAll(tzm: String): Map<String, String> {
        val b64 = tzm.substringAfter("|", "")
        if (b64.isEmpty()) return emptyMap()
        // Bad Base64 or JSON yields an empty map, so a damaged tag falls back to defaults: no
        // headers, multi-thread allowed, and HLS only if the URL check says so.
        return runCatching {
            val o = JSONObject(String(Base64.decode(b64, Base64.NO_WRAP or Base64.URL_SAFE)))
            buildMap { o.keys().forEach { put(it, o.getString(it)) } }
        }.getOrDefault(emptyMap())
    }
    fun decodeHeaders(tzm: String): Map<String, String> = decodeAll(tzm).filterKeys { !it.startsWith("#") }
    fun isHls(tzm: String, url: String) = decodeAll(tzm)[KEY_HLS] == "1" || Hls.looksLike(url)
    /**
     * A missing flag means allowed.
     */
    fun allowsMultiThread(tzm: String) = decodeAll(tzm)[KEY_SINGLE] != "1"

    /**
     * Returns the id at once; the work runs in the background and is watched through state(id).
     */
    fun start(url: String, dir: String, name: String, headers: Map<String, String>, multiThread: Boolean = true, hls: Boolean = false): Long {
        // 该地址禁止多线程（上层传 false）或线程数设为 1 时，按单线程下载
        val threads = if (multiThread) getThreads() else 1
        val id = nextId.incrementAndGet()
        val state = State()
        // Registered before launch, so state(id) works as soon as the id is returned.
        states[id] = state
        state.job = scope.launch {
            // 自动重试：间隔 1.5s/3s/5s；被拒的状态码用更缓的间隔。被取消不重试
            var round = 0
            while (true) {
                val result = runCatching {
                    if (hls) {
                        val out = File(dir, name).also { it.parentFile?.mkdirs() }
                        Hls.download(state, url, out, threads) { u -> request(u, headers) }
                    } else download(state, url, File(dir, name), headers, threads)
                }
                // A successful run leaves the loop; only failures reach the retry logic.
                val err = result.exceptionOrNull() ?: break
                if (state.status == 2) break   // 已经完成，不重试
                // Rethrowing ends the coroutine instead of retrying a download that stop
                // cancelled.
                if (err is CancellationException) throw err
                Log.w("HttpDownloader", "下载失败 $name（第 ${round + 1} 次）：${err.message}")
                // 被拒的状态码用更缓的间隔（2s/3s + 5 秒×3 + 10 秒×4，约 1 分钟）；
                // 其它错误 3 次快速重试
                val delays = if (err is HttpError && err.code in REJECT_CODES) REJECT_RETRY_DELAYS else RETRY_DELAYS
                // round is shared by both lists and counts waits already taken. Ordinary errors
                // therefore get four attempts: on the fourth failure round is 3 and status becomes
                // 3.
                if (round >= delays.size) { state.status = 3; break }
                state.speed = 0
                delay(delays[round++])
            }
            state.speed = 0
        }
        return id
    }

    // 重试间隔：被网站拒绝的用缓间隔；其它错误 3 次快速重试
    private val RETRY_DELAYS = longArrayOf(1500, 3000, 5000)
    /**
     * Nine waits that add up to 60 seconds.
     */
    private val REJECT_RETRY_DELAYS =
        longArrayOf(2000, 3000, 5000, 5000, 5000, 10000, 10000, 10000, 10000)

    // 被网站拒绝的状态码：分段下载时减并发，重试时用缓间隔
    private val REJECT_CODES = setOf(403, 429, 503)

    /**
     * Returns a new builder each call, so callers can add Range without affecting other requests.
     */
    private fun request(url: String, headers: Map<String, String>): Request.Builder {
        val b = Request.Builder().url(url)
        headers.forEach { (k, v) ->
            // 含非法字符的请求头 OkHttp 会抛异常导致下载失败 —— 跳过这类头
            runCatching { b.header(k, v) }.onFailure { Log.w("HttpDownloader", "请求头 $k 含有非法字符，已忽略") }
        }
        // 没带 UA 时补一个移动版 Chrome 的 UA
        if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
            b.header("User-Agent", Http.MOBILE_UA)
        }
        return b
    }

    // 带状态码的 HTTP 错误：按码选择重试间隔
    private class HttpError(val code: Int, message: String) : IOException(message)

    // 由失败的响应生成错误，附带响应正文开头的一段
    private fun failure(resp: Response): IOException {
        /**
         * peekBody reads at most 300 bytes without consuming the body, and whitespace collapses so
         * the message stays on one line. If reading fails, only the code is reported.
         */
        val body = runCatching { resp.peekBody(300).string().replace(Regex("\\s+"), " ") }.getOrDefault("")
        /**
         * Carrying the code lets start choose the slower delays for 403, 429 and 503.
         */
        return HttpError(resp.code, "HTTP ${resp.code} $body")
    }

    /**
     * total is 0 when the size is unknown.
     */
    private class Probe(val html: Boolean, val total: Long)

    // 一次探测同时拿「总大小 + 是不是网页」
    private fun probe(url: String, headers: Map<String, String>): Probe? = runCatching {
        /**
         * One byte keeps the probe cheap. Only a 206 reply gives a size, taken from Content-Range
         * after the last slash: bytes 0-0/1048576 gives 1048576. Network errors make probe return
         * null.
         */
        Http.client.newCall(request(url, headers).header("Range", "bytes=0-0").build()).execute().use {
            val html = it.header("Content-Type").orEmpty().startsWith("text/html", true)
            val total = if (it.code == 206) it.header("Content-Range").orEmpty()
                .substringAfterLast('/').toLongOrNull() ?: 0L else 0L
            Probe(html, total)
        }
    }.getOrNull()

    private suspend fun download(state: State, url: String, target: File, h: Map<String, String>, threads: Int) {
        target.parentFile?.mkdirs()
        var headers = h
        // 已有 User-Agent：直接用原请求头，不先发探测请求
        val skipProbe = headers.keys.any { it.equals("User-Agent", ignoreCase = true) }
        // 扩展名是页面类型 → 跳过网页检测
        val pageExt = target.extension.lowercase() in setOf("html", "htm", "xhtml", "php", "asp", "aspx", "jsp")
        // 0) 一次探测：总大小 + 是不是网页（是网页时换 App 的 UA 再试）
        var probed: Probe? = null
        // Probing is skipped when a User-Agent is already given or the name looks like a page.
        if (!skipProbe && !pageExt) {
            probed = probe(url, headers)
            // A failed or HTML probe gets one retry with an app User-Agent. Only a non-HTML answer
            // switches headers for the rest of the download.
            if (probed == null || probed.html) {
                val app = h + ("User-Agent" to "ssxz/1.0 (Android)")
                val probed2 = probe(url, app)
                if (probed2 != null && !probed2.html) {
                    headers = app
                    probed = probed2
                } else if (probed != null && probed.html) {
                    throw IOException("服务器返回的是网页而不是文件，可能需要先在浏览器里完成验证")
                }
            }
        }
        // 1) 已有一致的分段记录 → 沿用（续传）；否则按本次线程数规划
        var plan = Parts.load(target)
        // A saved plan counts only when the file is already sized to its total, as segmented
        // leaves it; otherwise the record is dropped.
        if (plan != null && (!target.exists() || target.length() != plan.total)) {
            Parts.file(target).delete()
            plan = null
        }
        // 2) 文件不存在或为空、且允许多线程时按大小规划：知道大小且够大才分段，其余一律单线程
        if (plan == null && threads > 1 && (!target.exists() || target.length() == 0L)) {
            // When probing was skipped above, this is the first request.
            if (probed == null) probed = probe(url, headers)
            val total = probed?.total ?: 0L
            // With an unknown size or under 4 MB, the download stays single-threaded.
            if (total >= MIN_SPLIT_SIZE) plan = Parts.create(total, threads)
        }
        // 3) 下载：有分段规划 → 走分段续传；否则单线程流式
        if (plan != null) segmented(state, url, target, headers, plan) else coroutineScope {
            single(this, state, url, target, headers)
        }
    }

    /**
     * Fills each unfinished range on its own coroutine, writing straight into the pre-sized target
     * at that range's offset.
     */
    private suspend fun segmented(state: State, url: String, target: File, headers: Map<String, String>, plan: Parts) {
        if (!target.exists() || target.length() != plan.total) {
            // Sizing the file to plan.total is what download checks before trusting a saved plan.
            RandomAccessFile(target, "rw").use { it.setLength(plan.total) }
        }
        // Saving before any bytes arrive means a crash leaves a record that matches the sized
        // file.
        plan.save(target)
        state.total = plan.total
        state.downloaded = plan.downloaded
        state.status = 1
        try {
            coroutineScope {
                // 只给还没下完的分段开工
                val pending = plan.starts.indices.filter { plan.positions[it] <= plan.ends[it] }
                // 并发名额：被网站拒绝的分段不归还名额，同时在下的连接数随之减少
                val slots = Semaphore(pending.size.coerceAtLeast(1))
                // active never drops below 1, so one connection always keeps trying.
                val active = AtomicInteger(pending.size)
                val workers = pending.map { idx ->
                    launch {
                        while (plan.positions[idx] <= plan.ends[idx]) {
                            // After a throttled pass the permit is kept rather than released, so
                            // fewer permits remain for all workers.
                            slots.acquire()
                            val from = plan.positions[idx]
                            var throttled = false
                            Http.client.newCall(request(url, headers).header("Range", "bytes=$from-${plan.ends[idx]}").build()).execute().use { resp ->
                                // 被拒（403/429/503）：并发数减一，稍后再试这一段
                                if (resp.code in REJECT_CODES && active.getAndUpdate { if (it > 1) it - 1 else it } > 1) { throttled = true; return@use }
                                // Any status but 206 fails the attempt, since a 200 carries the
                                // whole file instead of this range.
                                if (resp.code != 206) throw if (resp.isSuccessful) IOException("服务器不支持分段") else failure(resp)
                                val body = resp.body ?: throw IOException("empty body")
                                // 边读边写，位置实时记入分段记录
                                RandomAccessFile(target, "rw").use { raf ->
                                    raf.seek(from)
                                    val buf = ByteArray(65536)
                                    // Reading stops at the range end even if the server sends
                                    // more.
                                    var remaining = plan.ends[idx] - from + 1
                                    body.byteStream().use { input ->
                                        while (remaining > 0) {
                                            ensureActive()
                                            val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                                            if (n < 0) throw IOException("连接中断")
                                            raf.write(buf, 0, n)
                                            remaining -= n
                                            // Advancing the shared position after each write lets
                                            // a resume start from the last written byte.
                                            plan.positions.addAndGet(idx, n.toLong())
                                        }
                                    }
                                }
                            }
                            // A throttled worker waits a second, then retries the same range on
                            // its next loop.
                            if (throttled) {
                                Log.w("HttpDownloader", "服务器限制连接数，线程数降为 ${active.get()}")
                                delay(1000)
                            } else {
                                slots.release()
                            }
                        }
                    }
                }
                // 每秒更新速度与进度，并把分段记录落盘
                val ticker = launch {
                    // Speed is the bytes gained since the previous tick. Saving each tick keeps
                    // the record about a second behind the file at most.
                    var last = plan.downloaded
                    while (true) {
                        delay(1000)
                        val now = plan.downloaded
                        state.speed = now - last; state.downloaded = now
                        last = now
                        plan.save(target)
                    }
                }
                // The ticker loops forever, so without cancel the coroutineScope would never
                // return.
                workers.forEach { it.join() }
                ticker.cancel()
            }
        } finally {
            // Also runs on failure and cancellation, so the record holds the positions reached for
            // the next resume.
            state.downloaded = plan.downloaded
            plan.save(target)
        }
        // 完成：清分段记录
        Parts.file(target).delete()
        state.downloaded = plan.total
        state.status = 2
    }

    /**
     * 单线程流式下载：已有文件就 Range 续传。
     * 返回 416 视为已下完；其它 4xx 则去掉 Range 重取，大小与已有文件相同即视为完成。
     */
    private fun single(scope: CoroutineScope, state: State, url: String, target: File, headers: Map<String, String>) {
        var existing = if (target.exists()) target.length() else 0L
        val rb = request(url, headers)
        // Resumes from the current length: 1000 bytes on disk asks for bytes=1000-.
        if (existing > 0) rb.header("Range", "bytes=$existing-")
        var resp = Http.client.newCall(rb.build()).execute()
        // 服务器不接受 Range（4xx）→ 去掉 Range 重取整文件；文件原本就是完整的则直接完成
        if (existing > 0 && resp.code in 400..499 && resp.code != 416) {
            resp.close()
            resp = Http.client.newCall(rb.removeHeader("Range").build()).execute()
            // A plain fetch whose length equals the file on disk counts as already complete.
            if (resp.isSuccessful && resp.body?.contentLength() == existing) {
                resp.close()
                state.downloaded = existing; state.total = existing; state.status = 2
                return
            }
        }
        resp.use {
            if (it.code == 416) { // Range 无效（通常文件已下完）
                state.downloaded = existing; state.total = existing; state.status = 2
                return
            }
            if (!it.isSuccessful) throw failure(it)
            val body = it.body ?: throw IOException("empty body")
            // Only a 206 appends; a 200 truncates the file and restarts from offset 0.
            val append = it.code == 206
            if (!append) existing = 0L
            val len = body.contentLength()
            // With 1000 bytes on disk and Content-Length 500, total is 1500. Without a length it
            // stays 0 until the end.
            state.total = if (len > 0) existing + len else 0L
            state.downloaded = existing
            state.status = 1
            RandomAccessFile(target, "rw").use { raf ->
                if (!append) raf.setLength(0)
                raf.seek(existing)
                val buf = ByteArray(128 * 1024)
                var lastTime = System.currentTimeMillis()
                var lastBytes = 0L
                body.byteStream().use { ins ->
                    while (true) {
                        // Checking the caller's scope between reads lets stop interrupt the
                        // stream.
                        scope.ensureActive()
                        val n = ins.read(buf)
                        if (n < 0) break
                        raf.write(buf, 0, n)
                        state.downloaded += n
                        lastBytes += n
                        val now = System.currentTimeMillis()
                        if (now - lastTime >= 1000) {
                            // Scaled to bytes per second: 300000 bytes in 1500 ms gives 200000.
                            state.speed = lastBytes * 1000 / (now - lastTime)
                            lastTime = now
                            lastBytes = 0
                        }
                    }
                }
            }
            // 读到 EOF 却不足声明长度 = 连接中途被断，当失败重试，否则半截文件会被当成完成
            if (state.total > 0 && state.downloaded < state.total) throw IOException("连接中断")
            if (state.total == 0L) state.total = state.downloaded   // 无 Content-Length 的兜底
            state.status = 2
        }
    }

    fun state(id: Long): State? = states[id]

    /**
     * The target file and any .parts record stay on disk.
     */
    fun stop(id: Long) {
        states.remove(id)?.job?.cancel()
    }

    /**
     * 下载分段记录：每个分段的「起点/终点/下到哪」。
     */
    class Parts(
        val total: Long,
        val starts: LongArray,
        val ends: LongArray,
        val positions: AtomicLongArray,
    ) {
        /**
         * Bytes written across ranges: start 0 at position 250 plus start 500 at position 600
         * gives 350.
         */
        val downloaded: Long get() = starts.indices.sumOf { positions[it] - starts[it] }

        /**
         * The first line is the total, then one start,end,position line per range, the layout that
         * load parses.
         */
        fun save(target: File) {
            val text = buildString {
                appendLine(total)
                starts.indices.forEach { appendLine("${starts[it]},${ends[it]},${positions[it]}") }
            }
            runCatching {   // 临时文件 + 改名，写到一半不会写坏旧记录
                val tmp = File(file(target).path + ".tmp")
                tmp.writeText(text)
                // Errors are swallowed and the previous record stays; the next tick or the finally
                // block saves again.
                tmp.renameTo(file(target))
            }
        }

        companion object {
            /**
             * A hidden file next to the target: video.mp4 gives .video.mp4.parts.
             */
            fun file(target: File) = File(target.parentFile, ".${target.name}.parts")

            /** 新建：整块均分成 count 份，最后一份收尾到 total - 1 */
            fun create(total: Long, count: Int): Parts {
                val n = count
                // With total 10 and count 3, size is 3 and the ranges are 0-2, 3-5 and 6-9; the
                // last range takes the remainder.
                val size = total / n
                val starts = LongArray(n) { it * size }
                val ends = LongArray(n) { if (it == n - 1) total - 1 else (it + 1) * size - 1 }
                return Parts(total, starts, ends, AtomicLongArray(starts))
            }

            /** 读盘续传：记录缺失或损坏时返回 null，当作没下过 */
            fun load(target: File): Parts? = runCatching {
                // Blank lines are ignored, and the first remaining line is the total.
                val lines = file(target).readLines().filter { it.isNotBlank() }
                val rows = lines.drop(1).map { line -> line.split(',').map { it.toLong() } }
                // Each row needs start <= position <= end + 1, where end + 1 marks a finished
                // range. Any parse or check failure gives null.
                require(rows.isNotEmpty() && rows.all { it.size == 3 && it[0] <= it[2] && it[2] <= it[1] + 1 })
                Parts(lines[0].toLong(), LongArray(rows.size) { rows[it][0] },
                    LongArray(rows.size) { rows[it][1] }, AtomicLongArray(LongArray(rows.size) { rows[it][2] }))
            }.getOrNull()
        }
    }

}

/*
 * Downloads an HLS stream into a single file. playlist follows master lists to the variant with
 * the highest BANDWIDTH and returns Segments carrying the key URL, IV and sequence number.
 * download fetches the missing segments concurrently into a hidden sibling directory and decrypts
 * AES-128 segments with keys cached per URL. It then joins the segments in playlist order and
 * deletes the directory. Progress, total, speed and status are written to the shared state as it
 * runs; segments left on disk by an earlier run are counted and not fetched again.
 */
package com.wang.wangssxz.download

import com.wang.wangssxz.core.Http
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * HLS（m3u8）下载：读播放列表（主列表取码率最高的一路），按 threads 并发取分片，
 * AES-128 分片解密后按顺序拼成一个文件。分片先落在旁路目录，重试时已下完的分片不再重取。
 */
object Hls {

    /** 路径以 .m3u8 / .m3u 结尾（可带 query）。 */
    fun looksLike(url: String): Boolean =
        Regex("\\.m3u8?$", RegexOption.IGNORE_CASE).containsMatchIn(url.substringBefore('#').substringBefore('?'))

    /**
     * sequence becomes the IV when the key line gives none.
     */
    private class Segment(val url: String, val keyUrl: String?, val iv: ByteArray?, val sequence: Long)

    suspend fun download(state: HttpDownloader.State, url: String, out: File, threads: Int, request: (String) -> Request.Builder) {
        val segments = playlist(url, request)
        if (segments.isEmpty()) throw IOException("播放列表里没有分片")
        // For out named a.mp4 the segments go to .a.mp4.hls beside it, with segment i stored as
        // i.ts.
        val dir = File(out.parentFile, ".${out.name}.hls").apply { mkdirs() }
        val keys = ConcurrentHashMap<String, ByteArray>()
        // Segments finished in an earlier run seed sizes and the downloaded count; a missing file
        // gives 0.
        val sizes = LongArray(segments.size) { File(dir, "$it.ts").length() }
        val downloaded = AtomicLong(sizes.sum())
        state.downloaded = downloaded.get()
        state.status = 1
        coroutineScope {
            // Each second, speed is set to the bytes gained since the last tick; the loop runs
            // until it is cancelled below.
            val ticker = launch {
                var last = downloaded.get()
                while (true) {
                    delay(1000)
                    val now = downloaded.get()
                    state.speed = now - last
                    last = now
                }
            }
            // At most threads segments, and at least one, are fetched at a time.
            val slots = Semaphore(threads.coerceAtLeast(1))
            segments.indices.filter { !File(dir, "$it.ts").exists() }.map { i ->
                launch {
                    slots.withPermit {
                        ensureActive()
                        val seg = segments[i]
                        var bytes = fetch(seg.url, request)
                        if (seg.keyUrl != null) {
                            // computeIfAbsent fetches each key URL once and shares the result
                            // across segments; a failed fetch stores nothing.
                            val key = keys.computeIfAbsent(seg.keyUrl) { fetch(it, request) }
                            // Without an explicit IV, the sequence is written big-endian into the
                            // tail of 16 bytes, so sequence 5 gives fifteen zero bytes followed by
                            // 5.
                            val iv = seg.iv ?: BigInteger.valueOf(seg.sequence).toByteArray().let { b ->
                                ByteArray(16).also { b.copyInto(it, 16 - minOf(b.size, 16), maxOf(0, b.size - 16)) }
                            }
                            bytes = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                                doFinal(bytes)
                            }
                        }
                        // 先写临时文件再改名：目录里出现的分片一定是完整的
                        val tmp = File(dir, "$i.part")
                        tmp.writeBytes(bytes)
                        // Counters change only after the rename, so a segment interrupted
                        // mid-write leaves no .ts file and is fetched again on retry.
                        tmp.renameTo(File(dir, "$i.ts"))
                        sizes[i] = bytes.size.toLong()
                        state.downloaded = downloaded.addAndGet(bytes.size.toLong())
                        // 总大小按已下分片的平均大小估算，全部下完后为实际值
                        val done = sizes.count { it > 0 }
                        // Example: three finished segments totalling 3,000,000 bytes out of 10
                        // give an estimate of 10,000,000.
                        state.total = sizes.sum() / maxOf(done, 1) * segments.size
                    }
                }
            }.forEach { it.join() }
            // Without this cancel, the endless ticker would keep coroutineScope from returning.
            ticker.cancel()
        }
        // Segments are appended in index order, not in completion order.
        out.outputStream().use { o -> segments.indices.forEach { File(dir, "$it.ts").inputStream().use { s -> s.copyTo(o) } } }
        dir.deleteRecursively()
        state.total = out.length()
        state.downloaded = state.total
        state.speed = 0
        state.status = 2
    }

    private fun fetch(url: String, request: (String) -> Request.Builder): ByteArray =
        Http.client.newCall(request(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            resp.body?.bytes() ?: throw IOException("empty body")
        }

    /** 读播放列表；主列表按 BANDWIDTH 取最高的一路再读。 */
    private fun playlist(url: String, request: (String) -> Request.Builder): List<Segment> {
        var current = url
        // Allows up to four fetches. A master list moves current to a variant, and return@repeat
        // starts the next pass; a fifth level throws.
        repeat(4) {
            val lines = String(fetch(current, request)).lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.firstOrNull() != "#EXTM3U") throw IOException("不是 m3u8 播放列表")
            val base = current.toHttpUrl()
            val variants = lines.withIndex().filter { it.value.startsWith("#EXT-X-STREAM-INF") }
            if (variants.isNotEmpty()) {
                val best = variants.maxBy { Regex("BANDWIDTH=(\\d+)").find(it.value)?.groupValues?.get(1)?.toLong() ?: 0L }
                // A variant's URI is the first non-comment line after its STREAM-INF tag; a
                // missing BANDWIDTH counts as 0.
                val uri = lines.drop(best.index + 1).firstOrNull { !it.startsWith("#") } ?: throw IOException("主列表里没有子列表")
                current = base.resolve(uri)?.toString() ?: throw IOException("无效地址 $uri")
                return@repeat
            }
            var sequence = 0L
            var keyUrl: String? = null
            var iv: ByteArray? = null
            val segments = mutableListOf<Segment>()
            for (line in lines) {
                when {
                    // Numbering starts at EXT-X-MEDIA-SEQUENCE, or at 0 when it is absent or
                    // unparsable.
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sequence = line.substringAfter(':').toLongOrNull() ?: 0L
                    line.startsWith("#EXT-X-KEY:") -> {
                        val method = attr(line, "METHOD")
                        // Key settings apply to every later segment until the next EXT-X-KEY;
                        // METHOD=NONE clears them.
                        if (method == "NONE") { keyUrl = null; iv = null }
                        else if (method != "AES-128") throw IOException("不支持的加密方式 $method")
                        else {
                            keyUrl = base.resolve(attr(line, "URI") ?: throw IOException("缺少密钥地址"))?.toString()
                            iv = attr(line, "IV")?.removePrefix("0x")?.removePrefix("0X")?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
                        }
                    }
                    !line.startsWith("#") -> {
                        val segUrl = base.resolve(line)?.toString() ?: throw IOException("无效地址 $line")
                        segments += Segment(segUrl, keyUrl, iv, sequence++)
                    }
                }
            }
            return segments
        }
        throw IOException("播放列表嵌套过深")
    }

    /**
     * Returns a quoted value without its quotes, and an unquoted one up to the next comma.
     */
    private fun attr(line: String, name: String): String? =
        Regex("$name=(\"[^\"]*\"|[^,]*)").find(line)?.groupValues?.get(1)?.trim('"')
}

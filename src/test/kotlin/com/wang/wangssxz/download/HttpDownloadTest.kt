/*
 * Runs HTTP downloads end to end against a local MockWebServer: each test points
 * DownloadEngine.startHttp at a served body, waits for the task to appear in
 * DownloadEngine.completed(), then compares the saved file byte for byte with what was served.
 * RangeDispatcher records each request's Range header, so tests can check the probe-then-segments
 * pattern, the offsets used on resume and the single-connection fallback. setUp resets the engine
 * before starting it and tearDown resets it again, so every test begins with no tasks.
 */
package com.wang.wangssxz.download

import com.wang.wangssxz.TestSupport
import com.wang.wangssxz.TestSupport.RangeDispatcher
import com.wang.wangssxz.core.Paths
import com.wang.wangssxz.core.Prefs
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** HTTP downloads through DownloadEngine.startHttp, as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class HttpDownloadTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server; url() starts it on
     * first use.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        TestSupport.storage()
        // The reset must come before start() so the engine starts from an empty task list.
        TestSupport.resetEngine()
        DownloadEngine.start()
    }

    @After
    fun tearDown() {
        TestSupport.resetEngine()
        server.shutdown()
    }

    /**
     * Returns null until a completed record with that name exists, which is what the waitFor loops
     * poll.
     */
    private fun done(name: String) = DownloadEngine.completed().firstOrNull { it.name == name }

    /**
     * The !! throws if called before the task completed, so call it only after waiting on done().
     */
    private fun file(name: String) = File(DownloadEngine.resolveFile(done(name)!!.path, name))

    @Test
    fun downloadsInSegmentsAndEqualsTheServedBytes() {
        // 5 MiB, i.e. 5,242,880 bytes, large enough to be split across the default thread count.
        val body = TestSupport.bytes(5 * 1024 * 1024)
        val dispatcher = RangeDispatcher(body)
        server.dispatcher = dispatcher
        // A null return is the accepted case.
        assertEquals(null, DownloadEngine.startHttp(server.url("/big.bin").toString(), "big.bin"))
        TestSupport.waitFor(timeoutMs = 30_000) { done("big.bin") != null }
        assertArrayEquals(body, file("big.bin").readBytes())
        // the probe, then one ranged request per thread (4 by default)
        val ranges = dispatcher.requests.drop(1)
        assertEquals(HttpDownloader.DEFAULT_THREADS, ranges.size)
        // The !! fails the test if any segment request was sent without a Range header.
        assertTrue(ranges.all { it!!.startsWith("bytes=") })
        assertTrue(File(Paths.completedFile.path).readText().contains("标题=big.bin"))
    }

    @Test
    fun resumesFromThePartsRecordAfterAPause() {
        // Two threads give the parts record exactly two segment rows, which the size check below
        // relies on.
        Prefs.put("httpThreads", 2)
        val body = TestSupport.bytes(4 * 1024 * 1024 + 100)
        // The throttle slows serving so the pause at 600,000 bytes lands while segments are still
        // transferring.
        val dispatcher = RangeDispatcher(body, throttle = 32 * 1024)
        server.dispatcher = dispatcher
        DownloadEngine.startHttp(server.url("/slow.bin").toString(), "slow.bin")
        // A lambda so every call reads the current tasks list, not a snapshot taken before the
        // pause.
        val task = { DownloadEngine.tasks.value.first { it.name == "slow.bin" } }
        TestSupport.waitFor { task().downloaded > 600_000 }
        DownloadEngine.pause(task())
        val parts = File(task().path, ".slow.bin.parts")
        // the cancelled segments write their last positions on the way out
        Thread.sleep(1000)
        // The first line is skipped; each remaining row is start,end,position as longs, e.g. a row
        // with end 2,000,000 and position 350,000 should come back as bytes=350000-2000000.
        val saved = parts.readLines().drop(1).map { l -> l.split(',').map { it.toLong() } }
        assertEquals(2, saved.size)
        // Counts the pre-resume requests so only those made after resume are compared.
        val before = dispatcher.requests.size
        DownloadEngine.resume(task())
        TestSupport.waitFor(timeoutMs = 40_000) { done("slow.bin") != null }
        assertArrayEquals(body, file("slow.bin").readBytes())
        // each unfinished segment asks for the rest from where the record left it
        val resumed = dispatcher.requests.drop(before).filter { it != "bytes=0-0" }
        // A row whose position has passed its end is finished and asks for nothing on resume.
        val expected = saved.filter { it[2] <= it[1] }.map { "bytes=${it[2]}-${it[1]}" }
        // Compared as sets because the two segment threads may send in either order.
        assertEquals(expected.toSet(), resumed.take(expected.size).toSet())
        // Every saved position lies beyond its start, so the record holds real progress rather
        // than starting points.
        assertTrue(saved.all { it[2] > it[0] })
    }

    @Test
    fun serverWithoutRangesFallsBackToOneConnection() {
        val body = TestSupport.bytes(5 * 1024 * 1024, seed = 3)
        // With ranges off, the dispatcher answers without honouring Range, which makes the engine
        // use one connection.
        val dispatcher = RangeDispatcher(body, ranges = false)
        server.dispatcher = dispatcher
        DownloadEngine.startHttp(server.url("/plain.bin").toString(), "plain.bin")
        TestSupport.waitFor(timeoutMs = 30_000) { done("plain.bin") != null }
        assertArrayEquals(body, file("plain.bin").readBytes())
        // the probe and one plain request
        assertEquals(listOf("bytes=0-0", null), dispatcher.requests)
    }

    @Test
    fun notFoundFailsTheTaskAfterItsRetries() {
        // Every request, retries included, gets a 404.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                okhttp3.mockwebserver.MockResponse().setResponseCode(404).setBody("gone")
        }
        DownloadEngine.startHttp(server.url("/missing.bin").toString(), "missing.bin")
        TestSupport.waitFor(timeoutMs = 30_000) { DownloadEngine.tasks.value.first { it.name == "missing.bin" }.failed }
        assertEquals(3, DownloadEngine.tasks.value.first { it.name == "missing.bin" }.status)
        // A failed task writes no completed record.
        assertEquals(null, done("missing.bin"))
    }
}

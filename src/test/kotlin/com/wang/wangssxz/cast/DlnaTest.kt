/*
 * Tests cast.Dlna against a DlnaRenderer running on loopback. Setting the dlna.ssdp property to
 * the renderer's SSDP port lets discover find exactly one device. The tests then drive play, seek,
 * pause, resume and stop, check how a renderer fault surfaces, and relay a MockWebServer origin
 * through CastRelay so the renderer can read it. Each test gets a fresh renderer, which is closed
 * after the test, and the property is cleared with it.
 */
package com.wang.wangssxz.cast

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.TestSupport
import dlna.renderer.DlnaRenderer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

/** Casting with cast.Dlna against the DLNA renderer stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    private val renderer = DlnaRenderer("Living Room TV").start()

    @Before
    fun point() {
        System.setProperty("dlna.ssdp", "127.0.0.1:${renderer.ssdpPort()}")
    }

    @After
    fun tearDown() {
        renderer.close()
        System.clearProperty("dlna.ssdp")
    }

    /**
     * runBlocking wraps the suspending discover call, and single() fails the test if no device, or
     * more than one, is reported.
     */
    private fun discover(): DlnaDevice = runBlocking {
        val found = mutableListOf<DlnaDevice>()
        Dlna.discover(ApplicationProvider.getApplicationContext<Context>()) { found += it }
        found.single()
    }

    @Test
    fun discoversPlaysAndControlsTheRenderer() = runBlocking {
        val device = discover()
        assertEquals("Living Room TV", device.name)
        assertTrue(device.controlUrl.matches(Regex("http://127\\.0\\.0\\.1:\\d+/upnp/control/AVTransport1")))
        assertEquals("127.0.0.1", device.localAddress)

        // The & in the URL and the & and < in the title must reach the renderer unchanged through
        // the XML request, as uri() and title() confirm.
        Dlna.play(device, "http://127.0.0.1:9/v.mp4?a=1&b=2", "猫 & 狗 <1>")
        assertEquals("http://127.0.0.1:9/v.mp4?a=1&b=2", renderer.uri())
        assertEquals("猫 & 狗 <1>", renderer.title())
        assertEquals(true, Dlna.isPlaying(device))
        // 3725 s is 1 h 02 min 05 s; position must give back the same number of seconds.
        Dlna.seek(device, 3725)
        assertEquals(3725, Dlna.position(device)!!.positionSec)
        Dlna.pause(device)
        assertEquals(false, Dlna.isPlaying(device))
        assertEquals("PAUSED_PLAYBACK", renderer.state())
        Dlna.resume(device)
        // Once resumed, the renderer's position advances; sleeping 1.1 s makes sure at least one
        // whole second has passed, so the position is at least 3726.
        Thread.sleep(1100)
        assertTrue(Dlna.position(device)!!.positionSec >= 3726)
        Dlna.stop(device)
        assertEquals("STOPPED", renderer.state())
        // Stop resets the position to 0.
        assertEquals(0, Dlna.position(device)!!.positionSec)
    }

    @Test
    fun aFaultMakesPlayThrowAndQueriesAnswerNull() = runBlocking {
        val device = discover()
        renderer.fault = true
        val error = runCatching { Dlna.play(device, "http://x.example/v.mp4", "v") }.exceptionOrNull()
        // The error message joins the failed action's name with the renderer's fault text.
        assertEquals("SetAVTransportURI 失败：Transition not available", error?.message)
        // While the renderer faults, queries answer null instead of throwing.
        assertEquals(null, Dlna.position(device))
        assertEquals(null, Dlna.isPlaying(device))
    }

    @Test
    fun relayExposesALoopbackUrlOnTheLocalAddress() = runBlocking {
        val origin = MockWebServer()
        val body = TestSupport.bytes(300_000)
        origin.enqueue(MockResponse().setBody(Buffer().write(body)))
        // Two responses are queued: one for the test's own read through the relay and one for the
        // renderer's read.
        origin.enqueue(MockResponse().setBody(Buffer().write(body)))
        // Names the loopback address literally rather than localhost.
        val url = origin.url("/media/v.mp4?k=1").toString().replace("localhost", "127.0.0.1")
        val device = discover()
        val (relay, castUrl) = CastRelay.expose(url, device.localAddress)
        assertNotEquals(url, castUrl)
        assertTrue(castUrl.endsWith("/media/v.mp4?k=1"))
        // The cast URL keeps the origin's path and query but points at the relay's own port.
        assertEquals(relay!!.port, URL(castUrl).port)
        assertArrayEquals(body, URL(castUrl).readBytes())
        // the TV reads it the same way
        Dlna.play(device, castUrl, "v")
        // Polls until the renderer has read all 300 000 bytes through the relay.
        TestSupport.waitFor { renderer.bytesRead() == body.size.toLong() }
        relay.close()
        origin.shutdown()
        // A remote https URL gets no relay, and its URL is returned unchanged.
        assertEquals(null to "https://cdn.example/v.mp4", CastRelay.expose("https://cdn.example/v.mp4", "10.0.0.2"))
        assertFalse(CastRelay.isLocal("https://cdn.example/v.mp4"))
    }
}

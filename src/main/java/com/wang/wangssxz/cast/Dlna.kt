/*
 * Finds media renderers on the local network and controls their AVTransport service over SOAP.
 * discover sends one SSDP M-SEARCH and collects LOCATION replies for SEARCH_MS. It turns each new
 * location into a DlnaDevice through describe, which reads the device description to find the
 * control URL. play, seek, pause, resume, stop, position and isPlaying all go through action,
 * which wraps the arguments in a SOAP envelope and posts it through http. tag then pulls single
 * values back out of the XML replies. Every control call needs a DlnaDevice that came from
 * discovery.
 */
package com.wang.wangssxz.cast

import android.content.Context
import android.net.wifi.WifiManager
import com.wang.wangssxz.core.Http
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DLNA 投屏（UPnP AVTransport）：SSDP 搜索电视等媒体渲染器，读设备描述拿到 AVTransport 的控制地址，
 * 再用 SOAP 推送地址、播放、暂停、跳转、停止和查询进度。全部网络操作在 IO 线程执行。
 *
 * 搜索默认发往组播 239.255.255.250:1900；系统属性 dlna.ssdp（host:port）可改成别的地址。
 */
object Dlna {
    private const val SEARCH_MS = 3000
    private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"

    /**
     * With dlna.ssdp set to "host:5000" this returns host and 5000. An unset property, or one
     * without a numeric port after the last colon, falls back to the default multicast target.
     */
    private fun ssdpTarget(): Pair<String, Int> {
        val p = System.getProperty("dlna.ssdp").orEmpty()
        val port = p.substringAfterLast(':', "").toIntOrNull()
        return if (port != null) p.substringBeforeLast(':') to port else "239.255.255.250" to 1900
    }

    /** 搜索局域网里的媒体渲染器，每发现一台回调一次；搜索窗口结束后返回。 */
    suspend fun discover(context: Context, onDevice: (DlnaDevice) -> Unit) = withContext(Dispatchers.IO) {
        // 有的系统不持组播锁就收不到组播回应
        val lock = runCatching {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createMulticastLock("dlna").apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        // A device can answer one search more than once, so replies are deduplicated by their
        // LOCATION value.
        val seen = mutableSetOf<String>()
        try {
            DatagramSocket().use { socket ->
                val (host, port) = ssdpTarget()
                // MX asks devices to answer within 2 seconds, and ST limits replies to
                // MediaRenderer devices.
                val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n" +
                    "MX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
                val bytes = search.toByteArray()
                socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(host), port))
                // The receive timeout is reset to the remaining time on each pass, so the whole
                // window stays near SEARCH_MS however many replies arrive.
                val end = System.currentTimeMillis() + SEARCH_MS
                val buf = ByteArray(4096)
                while (true) {
                    val left = end - System.currentTimeMillis()
                    if (left <= 0) break
                    socket.soTimeout = left.toInt()
                    val packet = DatagramPacket(buf, buf.size)
                    try { socket.receive(packet) } catch (_: SocketTimeoutException) { break }
                    val reply = String(packet.data, 0, packet.length)
                    // Header names match case-insensitively at the start of any line; a reply
                    // without LOCATION is skipped.
                    val location = Regex("(?im)^LOCATION:\\s*(\\S+)").find(reply)?.groupValues?.get(1) ?: continue
                    if (!seen.add(location)) continue
                    // A location whose description fails to load, or has no AVTransport service,
                    // is skipped without ending the search. onDevice runs on the IO dispatcher.
                    runCatching { describe(location) }.getOrNull()?.let(onDevice)
                }
            }
        } finally {
            runCatching { lock?.release() }
        }
    }

    /** 读设备描述：名称与 AVTransport 控制地址（补成绝对地址），以及本机到它的地址。 */
    private fun describe(location: String): DlnaDevice? {
        val xml = http(location, null, null).second
        val name = tag(xml, "friendlyName") ?: "未知设备"
        // Takes the first service block whose serviceType contains AVTransport; the optional
        // prefix group also accepts namespaced tags.
        val service = Regex("<(?:\\w+:)?service>(.*?)</(?:\\w+:)?service>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).map { it.groupValues[1] }
            .firstOrNull { tag(it, "serviceType")?.contains("AVTransport") == true } ?: return null
        val control = tag(service, "controlURL") ?: return null
        val base = URL(tag(xml, "URLBase")?.takeIf { it.isNotBlank() } ?: location)
        val url = URL(base, control)
        // Connecting a UDP socket sends nothing, but it makes the system pick the local interface
        // that routes to the device. A URL without a port uses 80.
        val local = DatagramSocket().use { s ->
            s.connect(InetAddress.getByName(url.host), if (url.port > 0) url.port else 80)
            s.localAddress.hostAddress
        }
        return DlnaDevice(name, location, url.toString(), local ?: "127.0.0.1")
    }

    /** 推送地址并开始播放；设备拒绝时抛出异常。 */
    suspend fun play(device: DlnaDevice, uri: String, title: String) {
        val meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${escape(title)}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class><res>${escape(uri)}</res></item></DIDL-Lite>"
        // The DIDL-Lite text already holds an escaped title and URI, and it is escaped again as a
        // whole so it travels as text inside CurrentURIMetaData. If SetAVTransportURI throws, Play
        // is never sent.
        action(device, "SetAVTransportURI", "<CurrentURI>${escape(uri)}</CurrentURI><CurrentURIMetaData>${escape(meta)}</CurrentURIMetaData>")
        action(device, "Play", "<Speed>1</Speed>")
    }

    suspend fun seek(device: DlnaDevice, seconds: Int) {
        action(device, "Seek", "<Unit>REL_TIME</Unit><Target>${hms(seconds)}</Target>")
    }

    suspend fun pause(device: DlnaDevice) { action(device, "Pause", "") }

    suspend fun resume(device: DlnaDevice) { action(device, "Play", "<Speed>1</Speed>") }

    suspend fun stop(device: DlnaDevice) { action(device, "Stop", "") }

    /** 当前进度与总时长（秒）；查询失败返回 null。 */
    suspend fun position(device: DlnaDevice): CastPosition? = runCatching {
        val xml = action(device, "GetPositionInfo", "")
        CastPosition(seconds(tag(xml, "RelTime")), seconds(tag(xml, "TrackDuration")))
    }.getOrNull()

    /** 是否正在播放；查询失败返回 null。 */
    suspend fun isPlaying(device: DlnaDevice): Boolean? = runCatching {
        // Any state other than "PLAYING" yields false; only a failed request yields null.
        tag(action(device, "GetTransportInfo", ""), "CurrentTransportState") == "PLAYING"
    }.getOrNull()

    private suspend fun action(device: DlnaDevice, name: String, args: String): String = withContext(Dispatchers.IO) {
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$name xmlns:u=\"$AV_TRANSPORT\"><InstanceID>0</InstanceID>$args</u:$name></s:Body></s:Envelope>"
        // SOAPACTION is the quoted service type joined to the action name with '#'.
        val (code, text) = http(device.controlUrl, "\"$AV_TRANSPORT#$name\"", body)
        // A reply fails on HTTP 400 or above, or when it contains a SOAP Fault element. The
        // message uses errorDescription first, then faultstring, then the status code.
        if (code >= 400 || text.contains("Fault>")) {
            throw IOException("$name 失败：" + (tag(text, "errorDescription") ?: tag(text, "faultstring") ?: "HTTP $code"))
        }
        text
    }

    /** The app's shared client, with the shorter waits a device on the local network warrants. */
    private val client by lazy {
        Http.client.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
    }

    /**
     * Sends a GET when body is null and a text/xml POST otherwise. It returns the status code and
     * the body text, with an absent body read as empty. Network errors propagate to the caller.
     */
    private fun http(url: String, soapAction: String?, body: String?): Pair<Int, String> {
        val req = Request.Builder().url(url)
        if (body != null) req.post(body.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
        soapAction?.let { req.header("SOAPACTION", it) }
        return client.newCall(req.build()).execute().use { it.code to it.body?.string().orEmpty() }
    }

    /**
     * Returns the first element with this local name, ignoring any namespace prefix and
     * attributes, trimmed and unescaped; null when absent.
     */
    private fun tag(xml: String, name: String): String? =
        Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.groupValues?.get(1)?.trim()?.let(::unescape)

    /**
     * Ampersands are replaced first, so the entities added afterwards are not escaped twice.
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    private fun hms(seconds: Int): String {
        // Negative input is clamped to 0; for example 3725 gives "01:02:05".
        val s = maxOf(seconds, 0)
        return "%02d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
    }

    /** "1:02:05" → 3725；无法解析记 0。 */
    private fun seconds(text: String?): Int =
        text?.substringBefore('.')?.split(':')?.fold(0) { acc, part -> acc * 60 + (part.toIntOrNull() ?: return 0) } ?: 0
}

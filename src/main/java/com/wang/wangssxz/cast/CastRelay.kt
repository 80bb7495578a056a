package com.wang.wangssxz.cast

import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.HashSet
import kotlin.concurrent.thread

/**
 * 把投屏地址改写成电视能访问的形式：
 * - 非本机地址原样返回。
 * - 本机地址（127.0.0.1 / localhost / 0.0.0.0）起一个把本机 [targetPort] 原样转发的中转，
 *   并把地址里的主机和端口换成手机局域网 IP 和中转端口。
 */
class CastRelay @Throws(IOException::class) constructor(private val targetPort: Int) {

    /**
     * Port 0 lets the system choose a free port, which port then reports; the backlog is 16.
     */
    private val server = ServerSocket(0, 16, InetAddress.getByName("0.0.0.0"))
    val port: Int get() = server.localPort
    @Volatile
    private var closed = false
    private val sockets: MutableSet<Socket> = Collections.synchronizedSet(HashSet())

    init {
        // 接受连接，每个连接起一个线程双向转发。
        thread(isDaemon = true, name = "cast-relay") {
            while (!closed) {
                // Once close() shuts the server, accept throws and getOrNull gives null, which
                // ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { handle(client) }
            }
        }
    }

    private fun handle(client: Socket) {
        // If the local target refuses the connection, the client is closed and never added to
        // sockets.
        val upstream = runCatching { Socket("127.0.0.1", targetPort) }.getOrNull() ?: run {
            runCatching { client.close() }
            return
        }
        sockets += client
        sockets += upstream
        val toUpstream = thread(isDaemon = true) { pipe(client.getInputStream(), upstream.getOutputStream()) }
        // This thread copies upstream to client; when that side ends, closing both sockets also
        // stops the other pipe's blocked read.
        pipe(upstream.getInputStream(), client.getOutputStream())
        runCatching { client.close() }
        runCatching { upstream.close() }
        toUpstream.interrupt()
        sockets -= client
        sockets -= upstream
    }

    private fun pipe(input: InputStream, output: OutputStream) {
        runCatching {
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                output.write(buf, 0, n)
                output.flush()
            }
        }
        // Closing the output tells the peer this direction has reached end of stream.
        runCatching { output.close() }
    }

    fun close() {
        closed = true
        runCatching { server.close() }
        // The copy is taken under the set's lock because iterating a synchronized set needs manual
        // locking while handlers remove entries.
        synchronized(sockets) { sockets.toList() }.forEach { runCatching { it.close() } }
    }

    companion object {
        fun isLocal(url: String): Boolean {
            val host = Uri.parse(url).host ?: return false
            return host == "127.0.0.1" || host == "localhost" || host == "0.0.0.0"
        }

        /** 返回 (中转对象或 null, 投屏用 URL)。 */
        @Throws(IOException::class)
        fun expose(url: String, localAddress: String): Pair<CastRelay?, String> {
            if (!isLocal(url)) return null to url
            val uri = Uri.parse(url)
            val relay = CastRelay(if (uri.port > 0) uri.port else 80)
            val castUrl = uri.buildUpon()
                .encodedAuthority("$localAddress:${relay.port}")
                .build()
                .toString()
            return relay to castUrl
        }
    }
}

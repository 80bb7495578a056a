/*
 * One static server socket accepts connections on a daemon thread and serves each on its own
 * daemon thread. urlFor() opens the socket on its first call, or again after the socket has
 * closed. The URL path is the file's absolute path, percent-encoded with its slashes kept, and
 * serve() decodes it back into that path.
 */
package com.xunlei.downloadlib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Part of the Xunlei engine stand-in (see XLTaskHelper): the engine's local play server. It serves
 * files by absolute path on http://127.0.0.1:port/, with Range requests, reading whatever a task
 * has written so far.
 */
final class LocalServer {
    private static ServerSocket server;

    private LocalServer() {
    }

    static synchronized String urlFor(File file) {
        try {
            if (server == null || server.isClosed()) start();
        } catch (IOException e) {
            return null;
        }
        String encoded = URLEncoder.encode(file.getAbsolutePath(), StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
        return "http://127.0.0.1:" + server.getLocalPort() + encoded;
    }

    private static void start() throws IOException {
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        ServerSocket s = server;
        Thread accept = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket client = s.accept();
                    Thread t = new Thread(() -> serve(client), "xunlei-local-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xunlei-local-server");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null) return;
            String range = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
            }
            String[] parts = request.split(" ");
            OutputStream out = c.getOutputStream();
            if (parts.length < 2) {
                write(out, "400 Bad Request", 0, null);
                return;
            }
            String path = URLDecoder.decode(parts[1].replace("+", "%2B"), StandardCharsets.UTF_8);
            File file = new File(path);
            if (!file.isFile()) {
                write(out, "404 Not Found", 0, null);
                return;
            }
            long length = file.length();
            long from = 0;
            long to = length - 1;
            String status = "200 OK";
            String contentRange = null;
            if (range != null && range.startsWith("bytes=")) {
                String[] r = range.substring(6).split("-", 2);
                try {
                    if (!r[0].isEmpty()) from = Long.parseLong(r[0]);
                    if (r.length > 1 && !r[1].isEmpty()) to = Math.min(Long.parseLong(r[1]), length - 1);
                } catch (NumberFormatException e) {
                    from = 0;
                }
                if (from >= length) {
                    write(out, "416 Range Not Satisfiable", 0, "bytes */" + length);
                    return;
                }
                status = "206 Partial Content";
                contentRange = "bytes " + from + "-" + to + "/" + length;
            }
            long count = Math.max(0, to - from + 1);
            write(out, status, count, contentRange);
            if (parts[0].equals("HEAD")) return;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(from);
                byte[] buf = new byte[64 * 1024];
                long left = count;
                while (left > 0) {
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            out.flush();
        } catch (IOException ignored) {
            // the player went away
        }
    }

    private static void write(OutputStream out, String status, long length, String contentRange) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: application/octet-stream\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Connection: close\r\n");
        if (contentRange != null) sb.append("Content-Range: ").append(contentRange).append("\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}

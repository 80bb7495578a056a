/*
 * Each task is stored in a static map under an id taken from a counter. start() runs the task's
 * run() on a single daemon thread. Status, bytes done and speed sit in volatile fields that info()
 * copies into an XLTaskInfo, and an id missing from the map reads as FAILED. Resuming starts the
 * copy at the length already on disk, both for swarm files and for http links, which send a Range
 * request for the rest.
 */
package com.xunlei.downloadlib;

import android.util.Base64;

import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the Xunlei engine stand-in (see XLTaskHelper): the tasks and the "swarm". The peers of
 * the real engine are replaced by a folder on this machine, the swarm: it holds .torrent files and
 * their content laid out under each torrent's name, and ed2k files by name. Its place is the system
 * property xunlei.swarm, by default the folder "swarm" in the app's files dir. The system property
 * xunlei.rate (bytes per second, 0 or unset for no limit) paces every transfer like a network.
 */
final class Tasks {
    static final int CONNECTING = 0;
    static final int DOWNLOADING = 1;
    static final int FINISHED = 2;
    static final int FAILED = 3;

    static volatile File defaultSwarm;
    private static final AtomicLong ids = new AtomicLong(0);
    private static final Map<Long, Task> tasks = new ConcurrentHashMap<>();

    private Tasks() {
    }

    static File swarm() {
        String prop = System.getProperty("xunlei.swarm");
        if (prop != null && !prop.isEmpty()) return new File(prop);
        return defaultSwarm != null ? defaultSwarm : new File("swarm");
    }

    private static long rate() {
        try {
            return Long.parseLong(System.getProperty("xunlei.rate", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Task get(long id) {
        return tasks.get(id);
    }

    static long add(Task task) {
        long id = ids.incrementAndGet();
        tasks.put(id, task);
        return id;
    }

    static void stop(long id) {
        Task t = tasks.get(id);
        if (t != null) t.stop();
    }

    static void delete(long id, String savePath) {
        Task t = tasks.remove(id);
        if (t != null) t.stopAndWait();
        if (savePath != null && !savePath.isEmpty()) deleteTree(new File(savePath));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    static XLTaskInfo info(long id) {
        XLTaskInfo info = new XLTaskInfo();
        Task t = tasks.get(id);
        if (t == null) {
            info.mTaskStatus = FAILED;
            return info;
        }
        info.mTaskStatus = t.status;
        info.mDownloadSpeed = t.speed;
        info.mDownloadSize = t.done.get();
        info.mFileSize = t.total;
        return info;
    }

    /** The .torrent in the swarm whose info-hash is btih (40 hex digits or 32 base32 letters). */
    static File findTorrent(String btih) {
        String want = btih.length() == 32 ? base32ToHex(btih) : btih.toLowerCase(Locale.ROOT);
        List<File> found = new ArrayList<>();
        collect(swarm(), found);
        for (File f : found) {
            if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".torrent")) continue;
            try {
                if (Torrent.read(f).infoHash.equals(want)) return f;
            } catch (IOException | RuntimeException ignored) {
                // not a readable torrent
            }
        }
        return null;
    }

    /** A file in the swarm with this name and size (an ed2k link names both). */
    static File findByNameAndSize(String name, long size) {
        List<File> found = new ArrayList<>();
        collect(swarm(), found);
        for (File f : found) if (f.getName().equals(name) && f.length() == size) return f;
        return null;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collect(c, out);
            else out.add(c);
        }
    }

    private static String base32ToHex(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder bits = new StringBuilder();
        for (char c : s.toUpperCase(Locale.ROOT).toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) return s;
            String b = Integer.toBinaryString(v);
            bits.append("00000".substring(b.length())).append(b);
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i + 4 <= bits.length(); i += 4) hex.append(Integer.toHexString(Integer.parseInt(bits.substring(i, i + 4), 2)));
        return hex.toString();
    }

    /** thunder://base64("AA" + url + "ZZ") → url; other links come back as they are. */
    static String unwrapThunder(String url) {
        if (!url.startsWith("thunder://")) return url;
        String inner = new String(Base64.decode(url.substring("thunder://".length()), Base64.DEFAULT), StandardCharsets.UTF_8);
        if (inner.startsWith("AA") && inner.endsWith("ZZ")) inner = inner.substring(2, inner.length() - 2);
        return inner;
    }

    /** ed2k://|file|name|size|hash|/ split into its fields, or null for another form. */
    static String[] ed2kFields(String url) {
        if (!url.startsWith("ed2k://")) return null;
        String[] parts = url.substring("ed2k://".length()).split("\\|");
        List<String> fields = new ArrayList<>();
        for (String p : parts) if (!p.isEmpty() && !p.equals("/")) fields.add(p);
        if (fields.size() < 3 || !fields.get(0).equals("file")) return null;
        return new String[] {decode(fields.get(1)), fields.get(2)};
    }

    static String fileName(String url) {
        String link = unwrapThunder(url.trim());
        String[] ed2k = ed2kFields(link);
        if (ed2k != null) return ed2k[0];
        if (link.startsWith("http://") || link.startsWith("https://")) {
            String path = pathOf(link);
            String name = decode(path.substring(path.lastIndexOf('/') + 1));
            return name.isEmpty() ? null : name;
        }
        return null;
    }

    private static String pathOf(String link) {
        try {
            String p = new URL(link).getPath();
            return p == null ? "" : p;
        } catch (IOException e) {
            return "";
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A running transfer: status, bytes done and speed, on its own thread. */
    abstract static class Task {
        volatile int status = CONNECTING;
        volatile long total;
        volatile long speed;
        final AtomicLong done = new AtomicLong();
        private volatile boolean stopped;
        private Thread thread;
        private long windowStart;
        private long windowBytes;

        synchronized void start() {
            if (thread != null && thread.isAlive()) return;
            stopped = false;
            status = CONNECTING;
            thread = new Thread(() -> {
                try {
                    run();
                    if (!stopped) status = FINISHED;
                } catch (IOException | RuntimeException e) {
                    if (!stopped) status = FAILED;
                }
                speed = 0;
            }, "xunlei-task");
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            stopped = true;
            speed = 0;
        }

        void stopAndWait() {
            stop();
            Thread t = thread;
            if (t != null) {
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        abstract void run() throws IOException;

        /** Copies in to target from offset on, counting and pacing the bytes. */
        void copy(InputStream in, File target, long offset) throws IOException {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            long rate = rate();
            byte[] buf = new byte[16 * 1024];
            long started = System.currentTimeMillis();
            long sent = 0;
            windowStart = started;
            try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                out.setLength(offset);
                out.seek(offset);
                int n;
                while (!stopped && (n = in.read(buf)) >= 0) {
                    status = DOWNLOADING;
                    out.write(buf, 0, n);
                    done.addAndGet(n);
                    sent += n;
                    if (rate > 0) {
                        long due = started + sent * 1000 / rate;
                        long wait = due - System.currentTimeMillis();
                        if (wait > 0) sleep(wait);
                    }
                    // Counted once their paced time is up, so that a window holds only what it took.
                    measure(n);
                }
            }
        }

        private void measure(int n) {
            windowBytes += n;
            long now = System.currentTimeMillis();
            if (now - windowStart >= 1000) {
                speed = windowBytes * 1000 / (now - windowStart);
                windowStart = now;
                windowBytes = 0;
            }
        }

        boolean stopped() {
            return stopped;
        }

        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Finds the torrent of a magnet link in the swarm and writes it to dir + name. */
    static final class MagnetTask extends Task {
        private final String btih;
        private final File target;

        MagnetTask(String link, String dir, String name) {
            String lower = link.toLowerCase(Locale.ROOT);
            int at = lower.indexOf("btih:");
            String rest = at < 0 ? "" : link.substring(at + 5);
            int end = 0;
            while (end < rest.length() && Character.isLetterOrDigit(rest.charAt(end))) end++;
            btih = rest.substring(0, end);
            target = new File(dir + name);
        }

        @Override
        void run() throws IOException {
            status = DOWNLOADING;
            File found = findTorrent(btih);
            if (found == null) throw new IOException("no peer has this torrent");
            byte[] data = Files.readAllBytes(found.toPath());
            total = data.length;
            File tmp = new File(target.getPath() + ".part");
            Files.write(tmp.toPath(), data);
            if (!tmp.renameTo(target)) throw new IOException("cannot write " + target);
            done.set(data.length);
        }
    }

    /** Copies the selected files of a torrent from the swarm to the save path. */
    static final class BtTask extends Task {
        private final Torrent torrent;
        private final File savePath;
        final Set<Integer> selected = new TreeSet<>();

        BtTask(Torrent torrent, String savePath) {
            this.torrent = torrent;
            this.savePath = new File(savePath);
            for (int i = 0; i < torrent.files.size(); i++) selected.add(i);
        }

        @Override
        void run() throws IOException {
            long sum = 0;
            long have = 0;
            for (int i : selected) {
                sum += torrent.files.get(i).size;
                have += Math.min(torrent.fileUnder(savePath, i).length(), torrent.files.get(i).size);
            }
            total = sum;
            done.set(have);
            for (int i : selected) {
                if (stopped()) return;
                File source = torrent.fileUnder(swarm(), i);
                if (!source.isFile() || source.length() != torrent.files.get(i).size) throw new IOException("no peer has " + source);
                File target = torrent.fileUnder(savePath, i);
                long offset = Math.min(target.length(), source.length());
                try (FileInputStream in = new FileInputStream(source)) {
                    long skipped = 0;
                    while (skipped < offset) skipped += in.skip(offset - skipped);
                    copy(in, target, offset);
                }
            }
        }
    }

    /** A plain link: thunder:// is unwrapped, http(s) fetched, ed2k taken from the swarm. */
    static final class LinkTask extends Task {
        private final String link;
        private final File savePath;
        private final String name;

        LinkTask(String url, String savePath, String name) {
            this.link = unwrapThunder(url.trim());
            this.savePath = new File(savePath);
            String n = name != null && !name.isEmpty() ? name : fileName(url);
            this.name = n != null ? n : "download";
        }

        @Override
        void run() throws IOException {
            File target = new File(savePath, name);
            String[] ed2k = ed2kFields(link);
            if (ed2k != null) {
                File source = findByNameAndSize(ed2k[0], Long.parseLong(ed2k[1]));
                if (source == null) throw new IOException("no peer has " + ed2k[0]);
                total = source.length();
                long offset = Math.min(target.length(), total);
                done.set(offset);
                try (FileInputStream in = new FileInputStream(source)) {
                    long skipped = 0;
                    while (skipped < offset) skipped += in.skip(offset - skipped);
                    copy(in, target, offset);
                }
                return;
            }
            if (!link.startsWith("http://") && !link.startsWith("https://")) throw new IOException("unsupported link");
            long offset = target.length();
            HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
            try {
                if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
                int code = conn.getResponseCode();
                if (code == 416) {
                    total = offset;
                    done.set(offset);
                    return;
                }
                if (code >= 400) throw new IOException("HTTP " + code);
                if (code != 206) offset = 0;
                long len = conn.getContentLengthLong();
                total = len >= 0 ? offset + len : 0;
                done.set(offset);
                try (InputStream in = conn.getInputStream()) {
                    copy(in, target, offset);
                }
                if (total == 0) total = done.get();
            } finally {
                conn.disconnect();
            }
        }
    }
}

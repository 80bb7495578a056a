/*
 * Decodes .torrent bytes: Decoder walks bencode recursively into Longs, byte arrays, lists and
 * insertion-ordered maps, and records the byte span of the root dictionary's info value. parse
 * reads the name and files from that dictionary, preferring the .utf-8 keys, then SHA-1 hashes
 * that exact span as written rather than a re-encoding.
 */
package com.xunlei.downloadlib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Xunlei engine stand-in (see XLTaskHelper): a .torrent file read for real. Bencode
 * (integers, byte strings, lists, dictionaries) is decoded; the info dictionary gives the name and
 * each file's path and size, and the SHA-1 of its bencoded bytes is the info-hash.
 */
final class Torrent {
    /** One file of the torrent: its path inside the torrent's layout and its size. */
    static final class Entry {
        final List<String> path;
        final long size;

        Entry(List<String> path, long size) {
            this.path = path;
            this.size = size;
        }

        String fileName() {
            return path.get(path.size() - 1);
        }
    }

    final String name;
    final boolean multiFile;
    final List<Entry> files;
    final String infoHash;

    private Torrent(String name, boolean multiFile, List<Entry> files, String infoHash) {
        this.name = name;
        this.multiFile = multiFile;
        this.files = files;
        this.infoHash = infoHash;
    }

    static Torrent read(File file) throws IOException {
        return parse(Files.readAllBytes(file.toPath()));
    }

    @SuppressWarnings("unchecked")
    static Torrent parse(byte[] data) throws IOException {
        Decoder d = new Decoder(data);
        Object root = d.next();
        if (!(root instanceof Map) || d.infoStart < 0) throw new IOException("not a torrent");
        Object infoValue = ((Map<String, Object>) root).get("info");
        if (!(infoValue instanceof Map)) throw new IOException("torrent has no info");
        Map<String, Object> info = (Map<String, Object>) infoValue;
        String name = text(info.containsKey("name.utf-8") ? info.get("name.utf-8") : info.get("name"));
        if (name.isEmpty()) throw new IOException("torrent has no name");
        List<Entry> files = new ArrayList<>();
        Object list = info.get("files");
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                Map<String, Object> f = (Map<String, Object>) o;
                Object p = f.containsKey("path.utf-8") ? f.get("path.utf-8") : f.get("path");
                List<String> path = new ArrayList<>();
                for (Object part : (List<Object>) p) path.add(text(part));
                if (path.isEmpty()) continue;
                files.add(new Entry(path, ((Number) f.get("length")).longValue()));
            }
        } else {
            List<String> path = new ArrayList<>();
            path.add(name);
            files.add(new Entry(path, ((Number) info.get("length")).longValue()));
        }
        return new Torrent(name, list instanceof List, files, sha1Hex(data, d.infoStart, d.infoEnd));
    }

    /** Where file i of this torrent lies under root (the torrent's own layout). */
    File fileUnder(File root, int i) {
        // Multi-file paths nest under a folder named after the torrent: name a with path [b, c]
        // gives root/a/b/c. A single file's path is just its name, giving root/name.
        File f = multiFile ? new File(root, name) : root;
        for (String part : files.get(i).path) f = new File(f, part);
        return f;
    }

    private static String text(Object o) {
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : "";
    }

    private static String sha1Hex(byte[] data, int from, int to) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data, from, to - from);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A bencode reader that also notes where the top-level "info" value starts and ends. */
    private static final class Decoder {
        private final byte[] data;
        private int pos;
        private int depth;
        int infoStart = -1;
        int infoEnd = -1;

        Decoder(byte[] data) {
            this.data = data;
        }

        Object next() throws IOException {
            if (pos >= data.length) throw new IOException("truncated torrent");
            byte c = data[pos];
            if (c == 'i') {
                int end = indexOf('e', pos + 1);
                long v = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
                pos = end + 1;
                return v;
            }
            if (c == 'l') {
                pos++;
                depth++;
                List<Object> list = new ArrayList<>();
                while (peek() != 'e') list.add(next());
                pos++;
                depth--;
                return list;
            }
            if (c == 'd') {
                pos++;
                depth++;
                Map<String, Object> map = new LinkedHashMap<>();
                while (peek() != 'e') {
                    String key = new String((byte[]) next(), StandardCharsets.UTF_8);
                    int start = pos;
                    Object value = next();
                    // Depth is 1 only inside the root dictionary, so an info key nested deeper
                    // never moves the recorded span.
                    if (depth == 1 && key.equals("info")) {
                        infoStart = start;
                        infoEnd = pos;
                    }
                    map.put(key, value);
                }
                pos++;
                depth--;
                return map;
            }
            if (c >= '0' && c <= '9') {
                int colon = indexOf(':', pos);
                int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
                if (colon + 1 + len > data.length) throw new IOException("truncated torrent");
                byte[] s = new byte[len];
                System.arraycopy(data, colon + 1, s, 0, len);
                pos = colon + 1 + len;
                return s;
            }
            throw new IOException("bad bencode at " + pos);
        }

        private byte peek() throws IOException {
            if (pos >= data.length) throw new IOException("truncated torrent");
            return data[pos];
        }

        private int indexOf(char ch, int from) throws IOException {
            for (int i = from; i < data.length; i++) if (data[i] == ch) return i;
            throw new IOException("truncated torrent");
        }
    }
}

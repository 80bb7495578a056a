/*
 * Every open takes a new openCount token, and close raises the count too, so a source read that
 * finishes after a later open or close is dropped. The position is basePosition plus the time
 * since baseTime, scaled by speedPercent. rebase re-anchors both on seek, speed change, play and
 * pause, so the position carries on without a jump. While playing, scheduleEnd posts endCheck for
 * the remaining time at the current speed. checkEnd posts itself again until the position reaches
 * duration, then closes and reports completion.
 */
package com.aplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the APlayer video engine (a renderer, outside code no registry serves). It lets the
 * player screen's own code run: open(url) really reads the source on a background thread (a local
 * path or file: URL, or an http(s) URL sent with the cookie, referer, header lines and user agent
 * given by setConfig 1105-1108) and reports whether it could be read. It decodes and draws nothing:
 * the duration is derived from the source's size at a fixed nominal rate of BYTES_PER_SECOND bytes
 * per second of media, the video size is unknown (0 x 0), and while playing the position advances
 * with SystemClock.uptimeMillis times the speed set by setConfig(104, percent). Listeners are called
 * on the main thread; reaching the end reports play-complete "0x0".
 */
public class APlayerAndroid {
    /** Nominal media rate used to turn the source's size into a duration. */
    public static final long BYTES_PER_SECOND = 16 * 1024;

    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_PLAYING = 4;

    public interface OnOpenCompleteListener { void onOpenComplete(boolean success); }
    public interface OnOpenProgressListener { void onOpenProgress(int progress); }
    public interface OnBufferListener { void onBuffer(int percent); }
    public interface OnPlayStateChangeListener { void onPlayStateChange(int state, int previous); }
    public interface OnPlayCompleteListener { void onPlayComplete(String code); }
    public interface OnShowSubtitleListener { void onShowSubtitle(String text); }
    public interface OnSystemPlayerFailListener { void onSystemPlayerFail(); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnOpenCompleteListener openComplete;
    private OnOpenProgressListener openProgress;
    private OnBufferListener buffer;
    private OnPlayStateChangeListener stateChange;
    private OnPlayCompleteListener playComplete;
    private OnShowSubtitleListener subtitle;
    private OnSystemPlayerFailListener systemPlayerFail;

    private String cookie = "";
    private String referer = "";
    private String headerLines = "";
    private String userAgent = "";
    private int speedPercent = 100;

    private int state = STATE_CLOSED;
    private int duration;
    private int basePosition;
    private long baseTime;
    private int openCount;
    private final Runnable endCheck = this::checkEnd;

    public void setView(SurfaceView view) {
        // Nothing is drawn on it.
    }

    public void setConfig(int id, String value) {
        switch (id) {
            case 104:
                int position = getPosition();
                try {
                    speedPercent = Math.max(1, Integer.parseInt(value.trim()));
                } catch (NumberFormatException ignored) {
                    return;
                }
                rebase(position);
                break;
            case 1105: cookie = value == null ? "" : value; break;
            case 1106: referer = value == null ? "" : value; break;
            case 1107: headerLines = value == null ? "" : value; break;
            case 1108: userAgent = value == null ? "" : value; break;
            default: break;
        }
    }

    public void open(String url) {
        final int token = ++openCount;
        state = STATE_OPENING;
        Thread reader = new Thread(() -> {
            long size;
            try {
                size = readSource(url);
            } catch (IOException | RuntimeException e) {
                size = -1;
            }
            final long bytes = size;
            main.post(() -> {
                if (token != openCount) return;
                if (bytes <= 0) {
                    state = STATE_CLOSED;
                    if (openComplete != null) openComplete.onOpenComplete(false);
                    if (playComplete != null) playComplete.onPlayComplete("0x80000001");
                    return;
                }
                duration = (int) Math.max(1000, bytes * 1000 / BYTES_PER_SECOND);
                basePosition = 0;
                baseTime = SystemClock.uptimeMillis();
                state = STATE_PAUSED;
                if (openProgress != null) openProgress.onOpenProgress(100);
                if (openComplete != null) openComplete.onOpenComplete(true);
            });
        }, "aplayer-open");
        reader.setDaemon(true);
        reader.start();
    }

    /** Reads the source through and returns its size in bytes. */
    private long readSource(String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (!cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                if (!referer.isEmpty()) conn.setRequestProperty("Referer", referer);
                if (!userAgent.isEmpty()) conn.setRequestProperty("User-Agent", userAgent);
                for (String line : headerLines.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) conn.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                if (conn.getResponseCode() >= 400) return -1;
                try (InputStream in = conn.getInputStream()) {
                    return count(in);
                }
            } finally {
                conn.disconnect();
            }
        }
        File file = url.startsWith("file:") ? new File(java.net.URI.create(url)) : new File(url);
        if (!file.isFile()) return -1;
        try (InputStream in = new java.io.FileInputStream(file)) {
            return count(in);
        }
    }

    private static long count(InputStream in) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) total += n;
        return total;
    }

    public void play() {
        if (state != STATE_PAUSED) return;
        rebase(getPosition());
        setState(STATE_PLAYING);
        scheduleEnd();
    }

    public void pause() {
        if (state != STATE_PLAYING) return;
        rebase(getPosition());
        setState(STATE_PAUSED);
        main.removeCallbacks(endCheck);
    }

    public void close() {
        boolean wasOpen = state == STATE_PLAYING || state == STATE_PAUSED;
        openCount++;
        main.removeCallbacks(endCheck);
        state = STATE_CLOSED;
        if (wasOpen && playComplete != null) {
            OnPlayCompleteListener l = playComplete;
            main.post(() -> l.onPlayComplete("0x1"));
        }
    }

    public void destroy() {
        close();
        openComplete = null;
        openProgress = null;
        buffer = null;
        stateChange = null;
        playComplete = null;
        subtitle = null;
        systemPlayerFail = null;
    }

    public void setPosition(int ms) {
        if (state != STATE_PLAYING && state != STATE_PAUSED) return;
        rebase(Math.max(0, Math.min(ms, duration)));
        if (state == STATE_PLAYING) scheduleEnd();
    }

    public int getPosition() {
        if (state == STATE_PAUSED) return basePosition;
        if (state != STATE_PLAYING) return 0;
        long elapsed = (SystemClock.uptimeMillis() - baseTime) * speedPercent / 100;
        return (int) Math.min(duration, basePosition + elapsed);
    }

    public int getDuration() {
        return state == STATE_PLAYING || state == STATE_PAUSED ? duration : 0;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public int getState() {
        return state;
    }

    private void rebase(int position) {
        basePosition = position;
        baseTime = SystemClock.uptimeMillis();
        if (state == STATE_PLAYING) scheduleEnd();
    }

    private void setState(int next) {
        int previous = state;
        state = next;
        if (stateChange != null) stateChange.onPlayStateChange(next, previous);
    }

    private void scheduleEnd() {
        main.removeCallbacks(endCheck);
        // Rounded up and at least 1 ms, so that above 1x the check never re-posts itself at once.
        long left = ((duration - getPosition()) * 100L + speedPercent - 1) / speedPercent;
        main.postDelayed(endCheck, Math.max(1, left));
    }

    private void checkEnd() {
        if (state != STATE_PLAYING) return;
        if (getPosition() < duration) {
            scheduleEnd();
            return;
        }
        state = STATE_CLOSED;
        if (playComplete != null) playComplete.onPlayComplete("0x0");
    }

    public void setOnOpenCompleteListener(OnOpenCompleteListener l) { openComplete = l; }
    public void setOnOpenProgressListener(OnOpenProgressListener l) { openProgress = l; }
    public void setOnBufferListener(OnBufferListener l) { buffer = l; }
    public void setOnPlayStateChangeListener(OnPlayStateChangeListener l) { stateChange = l; }
    public void setOnPlayCompleteListener(OnPlayCompleteListener l) { playComplete = l; }
    public void setOnShowSubtitleListener(OnShowSubtitleListener l) { subtitle = l; }
    public void setOnSystemPlayerFailListener(OnSystemPlayerFailListener l) { systemPlayerFail = l; }
}

package com.xunlei.downloadlib;

import android.content.Context;

import com.xunlei.downloadlib.parameter.TorrentFileInfo;
import com.xunlei.downloadlib.parameter.TorrentInfo;
import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Xunlei download engine (P2P, magnet, ed2k, thunder; outside code that no
 * registry serves). The engine is not rebuilt: every XL.kt path runs on this machine, with results
 * computed from the input. A "swarm" folder stands in for the peers (see Tasks: system property
 * xunlei.swarm, default "swarm" in the app's files dir; xunlei.rate paces transfers):
 * - .torrent files are parsed for real (bencode: name, each file's path, size and index);
 * - a magnet task looks in the swarm for the .torrent whose info-hash is the link's btih and
 *   writes it to dir + name (status 1 while working, 2 when written, 3 when there is none);
 * - a torrent task copies its selected files from the swarm (content laid out under the
 *   torrent's name) to the save path, resuming what is already there;
 * - a thunder:// link is unwrapped; http(s) is fetched for real; an ed2k link is taken from the
 *   swarm by name and size;
 * - getLoclUrl serves a (growing) file over http://127.0.0.1:port/ as the engine's local server
 *   does; deleteTask stops a task and deletes everything under the given path.
 */
public class XLTaskHelper {

    public static void init(Context context) {
        Tasks.defaultSwarm = new File(context.getFilesDir(), "swarm");
    }

    public long addMagentTask(String url, String dir, String name) {
        Tasks.MagnetTask task = new Tasks.MagnetTask(url, dir, name);
        long id = Tasks.add(task);
        task.start();
        return id;
    }

    public TorrentInfo getTorrentInfo(String path) {
        TorrentInfo info = new TorrentInfo();
        try {
            fill(Torrent.read(new File(path)), info);
        } catch (IOException | RuntimeException e) {
            info.mFileCount = 0;
            info.mSubFileInfo = new TorrentFileInfo[0];
        }
        return info;
    }

    static void fill(Torrent torrent, TorrentInfo info) {
        info.mFileCount = torrent.files.size();
        info.mSubFileInfo = new TorrentFileInfo[torrent.files.size()];
        for (int i = 0; i < torrent.files.size(); i++) {
            TorrentFileInfo f = new TorrentFileInfo();
            f.mFileName = torrent.files.get(i).fileName();
            f.mFileIndex = i;
            f.mFileSize = torrent.files.get(i).size;
            info.mSubFileInfo[i] = f;
        }
    }

    public long addThunderTask(String url, String savePath, String name) {
        Tasks.LinkTask task = new Tasks.LinkTask(url, savePath, name);
        long id = Tasks.add(task);
        task.start();
        return id;
    }

    public String getFileName(String url) {
        return Tasks.fileName(url);
    }

    public XLTaskInfo getTaskInfo(long taskId) {
        return Tasks.info(taskId);
    }

    public void stopTask(long taskId) {
        Tasks.stop(taskId);
    }

    public void deleteTask(long taskId, String savePath) {
        Tasks.delete(taskId, savePath);
    }

    public String getLoclUrl(String path) {
        return LocalServer.urlFor(new File(path));
    }
}

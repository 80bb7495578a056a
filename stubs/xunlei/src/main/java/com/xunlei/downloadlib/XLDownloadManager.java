package com.xunlei.downloadlib;

import com.xunlei.downloadlib.parameter.BtIndexSet;
import com.xunlei.downloadlib.parameter.BtTaskParam;
import com.xunlei.downloadlib.parameter.GetTaskId;
import com.xunlei.downloadlib.parameter.TorrentInfo;

import java.io.File;

/**
 * Stand-in for the Xunlei engine's task manager (see XLTaskHelper). Only the members XL.kt calls:
 * torrent info, creating a torrent task, deselecting its sub-files and starting it. Results are 0
 * on success and -1 on failure.
 */
public class XLDownloadManager {
    private static final XLDownloadManager INSTANCE = new XLDownloadManager();

    public static XLDownloadManager getInstance() {
        return INSTANCE;
    }

    public int getTorrentInfo(String path, TorrentInfo info) {
        try {
            XLTaskHelper.fill(Torrent.read(new File(path)), info);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int createBtTask(BtTaskParam param, GetTaskId id) {
        try {
            Torrent torrent = Torrent.read(new File(param.mTorrentPath));
            id.setTaskId(Tasks.add(new Tasks.BtTask(torrent, param.mFilePath)));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int deselectBtSubTask(long taskId, BtIndexSet set) {
        Tasks.Task t = Tasks.get(taskId);
        if (!(t instanceof Tasks.BtTask)) return -1;
        for (int i : set.mIndexSet) ((Tasks.BtTask) t).selected.remove(i);
        return 0;
    }

    /** The real engine's accelerated-download state; the swarm has no such thing. */
    public int setTaskLxState(long taskId, int index, int state) {
        return Tasks.get(taskId) == null ? -1 : 0;
    }

    public int startTask(long taskId, boolean unused) {
        Tasks.Task t = Tasks.get(taskId);
        if (t == null) return -1;
        t.start();
        return 0;
    }
}

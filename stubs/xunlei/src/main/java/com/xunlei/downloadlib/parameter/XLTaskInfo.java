package com.xunlei.downloadlib.parameter;

/**
 * Stand-in (Xunlei engine, see XLTaskHelper): a task's state. mTaskStatus is 0 connecting,
 * 1 downloading, 2 finished, 3 failed.
 */
public class XLTaskInfo {
    public int mTaskStatus;
    public long mDownloadSpeed;
    public long mDownloadSize;
    public long mFileSize;
}

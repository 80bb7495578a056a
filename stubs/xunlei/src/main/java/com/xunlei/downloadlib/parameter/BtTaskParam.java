package com.xunlei.downloadlib.parameter;

/** Stand-in (Xunlei engine, see XLTaskHelper): what a torrent task is created from. */
public class BtTaskParam {
    public int mCreateMode;
    public String mFilePath;
    public int mMaxConcurrent;
    public int mSeqId;
    public String mTorrentPath;

    public void setCreateMode(int mode) { mCreateMode = mode; }
    public void setFilePath(String path) { mFilePath = path; }
    public void setMaxConcurrent(int max) { mMaxConcurrent = max; }
    public void setSeqId(int id) { mSeqId = id; }
    public void setTorrentPath(String path) { mTorrentPath = path; }
}

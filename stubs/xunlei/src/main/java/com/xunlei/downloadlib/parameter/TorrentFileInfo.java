package com.xunlei.downloadlib.parameter;

/** Stand-in (Xunlei engine, see XLTaskHelper): one file inside a torrent. */
public class TorrentFileInfo {
    public String mFileName;
    public int mFileIndex;
    public long mFileSize;
}

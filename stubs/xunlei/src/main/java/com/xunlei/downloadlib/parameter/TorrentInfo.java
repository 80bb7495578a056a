package com.xunlei.downloadlib.parameter;

/** Stand-in (Xunlei engine, see XLTaskHelper): a parsed .torrent file's sub-files. */
public class TorrentInfo {
    public int mFileCount;
    public TorrentFileInfo[] mSubFileInfo;
}

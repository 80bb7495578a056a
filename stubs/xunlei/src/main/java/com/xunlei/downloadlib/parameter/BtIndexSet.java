package com.xunlei.downloadlib.parameter;

/** Stand-in (Xunlei engine, see XLTaskHelper): a set of torrent sub-file indexes. */
public class BtIndexSet {
    public int[] mIndexSet;

    public BtIndexSet(int count) { mIndexSet = new int[count]; }
}

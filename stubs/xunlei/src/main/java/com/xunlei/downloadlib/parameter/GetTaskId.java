package com.xunlei.downloadlib.parameter;

/** Stand-in (Xunlei engine, see XLTaskHelper): receives the id of a created task. */
public class GetTaskId {
    private long mTaskId;

    public long getTaskId() { return mTaskId; }
    public void setTaskId(long id) { mTaskId = id; }
}

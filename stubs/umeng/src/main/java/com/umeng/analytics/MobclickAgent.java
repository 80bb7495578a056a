package com.umeng.analytics;

/**
 * Stand-in for the UMeng analytics SDK's page statistics agent (an outside analytics service).
 * Only the members App.kt calls; every call does nothing.
 */
public final class MobclickAgent {
    public enum PageMode { AUTO }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}

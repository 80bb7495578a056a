package com.fenvorix.aplayer.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the player SDK's saved-position store (outside code no registry serves): a small
 * working replacement that keeps each URL's last play position, in milliseconds, across runs in a
 * SharedPreferences file of the given context.
 */
public final class PositionManager {
    private static PositionManager instance;
    private final Context app;
    private final SharedPreferences prefs;

    private PositionManager(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("aplayer_positions", Context.MODE_PRIVATE);
    }

    public static synchronized PositionManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new PositionManager(app);
        return instance;
    }

    /** The saved position of url in ms, 0 when there is none. */
    public int getPosition(String url) {
        return prefs.getInt(url, 0);
    }

    public void addPosition(String url, int ms) {
        prefs.edit().putInt(url, ms).apply();
    }

    public void delete(String url) {
        prefs.edit().remove(url).apply();
    }
}

package com.alnolia.common;

import android.content.Context;

/**
 * The settings module. The application sets only its start mode before init; it reads none of
 * the module's settings, so init has nothing to load.
 */
public final class AppSettings {

    /**
     * Start mode set by the application before init; nothing here reads it.
     */
    public static int mode;

    private AppSettings() {
    }

    public static void init(Context context) {
    }
}

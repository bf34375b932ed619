package com.alnolia.common;

import android.content.Context;

/**
 * Brings up the core module. Its parts that the application uses (logging, activity helpers) need
 * no set-up of their own, so there is nothing to start here.
 */
public final class CoreInitializer {

    private CoreInitializer() {
    }

    /**
     * Does nothing; the context is neither used nor kept.
     */
    public static void init(Context context) {
    }
}

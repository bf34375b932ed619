package com.alnolia.global;

/** Process-wide flags shared across modules. */
public final class Globals {

    /** Set once the local database has been created. */
    public static boolean databaseCreated = false;

    /**
     * Holds only static state, so it is never instantiated.
     */
    private Globals() {
    }
}

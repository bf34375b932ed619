package com.comscore.analytics;

import android.content.Context;

/**
 * Stand-in for the comScore analytics client (outside code, not served in this form; its
 * measurement service is not rebuilt): every call is accepted and nothing is sent.
 */
public final class comScore {

    private comScore() {
    }

    public static void setAppName(String name) {
    }

    public static void setAppContext(Context context) {
    }

    public static void onEnterForeground() {
    }

    public static void onExitForeground() {
    }
}

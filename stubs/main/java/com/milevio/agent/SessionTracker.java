package com.milevio.agent;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's session tracker (outside code, missing from the tree). It keeps
 * what com.milevio.agent.Analytics hands it in memory, oldest first, and uploads nothing: the
 * SDK's collection servers are not rebuilt.
 */
public class SessionTracker {

    /** "resume &lt;page&gt;", "pause &lt;page&gt;", "event &lt;id&gt;[=&lt;value&gt;]" or "event &lt;id&gt;{map}". */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    public String activityName;

    private final Map<String, Long> timers = new HashMap<String, Long>();

    /** Records a page session: mode 1 is a resume, 0 a pause. */
    public class SessionThread extends Thread {
        private final Context context;
        private final int mode;

        public SessionThread(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        public void run() {
            RECEIVED.add((mode == 1 ? "resume " : "pause ")
                    + (context == null ? null : context.getClass().getName()));
        }
    }

    public void onEvent(Context context, String id, long value) {
        RECEIVED.add("event " + id + (value < 0 ? "" : "=" + value));
    }

    public void onKeyValueEvent(Context context, String id, HashMap<String, String> map) {
        RECEIVED.add("event " + id + map);
    }

    public synchronized void startTimer(Context context, String key) {
        timers.put(key, SystemClock.elapsedRealtime());
    }

    /** Milliseconds since startTimer for the key, or -1 if it was not started. */
    public synchronized int endTimer(Context context, String key) {
        Long start = timers.remove(key);
        return start == null ? -1 : (int) (SystemClock.elapsedRealtime() - start);
    }

    public static boolean isValidId(String id, int maxLength) {
        return id != null && id.length() > 0 && id.length() <= maxLength;
    }
}

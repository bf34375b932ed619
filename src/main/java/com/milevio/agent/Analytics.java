/*
 * Routes app lifecycle and custom-event calls to one shared SessionTracker, which does the
 * recording. A static block builds the tracker and a ConfigHolder that holds that same tracker, so
 * every static entry point works on one state. onResume stores the current activity class name,
 * and onPause only proceeds when called with a context of that same class, so the two must be
 * paired per activity. Timed events keep their start under the id prefixed with "_t", and
 * onEventEnd reads it back under that same key.
 */
package com.milevio.agent;

import android.content.Context;
import android.text.TextUtils;

import com.milevio.agent.config.ConfigHolder;
import com.milevio.common.Logger;

import java.util.HashMap;

/**
 * @description 统计分析
 * 
 */
public final class Analytics {
    /**
     * session tracker
     */
    private static final SessionTracker sessionTracker;

    private static final ConfigHolder reporter;

    static {
	sessionTracker = new SessionTracker();
	reporter = new ConfigHolder();
	// Sharing the tracker lets the holder and the static methods see the same session state.
	reporter.sessionTracker = sessionTracker;
    }

    /**
     * enable debug mode
     */
    public static void enableDebug() {
	Logger.debugMode = true;
    }
    
    /**
     * 记录Activity相对respond/pause
     *   需要统计activity时调用
     */
    public static void onPause(Context context) {
	try {
	    if (context == null) {
		Logger.error("MobclickAgent", "unexpected null context in onPause");
	    } else if (!context.getClass().getName().equals(sessionTracker.activityName)) {
		Logger.error("MobclickAgent", "onPause() called without context from corresponding onResume()");
	    } else {
		// The second argument tells SessionThread this is a pause (0), where onResume passes 1.
		sessionTracker.new SessionThread(context, 0).start();
	    }
	} catch (Exception e) {
	    Logger.error("MobclickAgent", "Exception occurred in Mobclick.onRause(). ", e);
	}
    }
    
    public static void onResume(Context context) {
	try {
	    if (context == null) {
		Logger.error("MobclickAgent", "unexpected null context in onResume");
	    } else {
		sessionTracker.activityName = context.getClass().getName();
	    }
	    sessionTracker.new SessionThread(context, 1).start();
	} catch (Exception e) {
	    Logger.error("MobclickAgent", "Exception occurred in Mobclick.onResume(). ", e);
	}
    }

    /**
     * 单个value的事件上传
     * 
     * @param context
     * @param key
     */
    public static void onEvent(Context context, String key) {
	// -1L is passed as the value for a plain event, while onEventEnd passes a measured duration
	// through this same tracker method.
	sessionTracker.onEvent(context, key, -1L);
    }

    /**
     * 多个value的事件上传
     * 
     * @param context
     * @param key
     * @param map
     */
    public static void onEvent(Context context, String key,
	    HashMap<String, String> map) {
	sessionTracker.onKeyValueEvent(context, key, map);
    }

    /**
     * @description time event begin
     * @param context
     * @param eventId
     */
    public static void onEventBegin(Context context, String eventId) {
	if (context != null && SessionTracker.isValidId(eventId, 128)) {
	    // 以 "_t" 前缀记录开始时间
	    sessionTracker.startTimer(context, "_t" + eventId);
	} else {
	    Logger.error("MobclickAgent", "invalid params in onEventBegin");
	}
    }

    /**
     * @description time event end, and calculate the time value
     * @param context
     * @param eventId
     */
    public static void onEventEnd(Context context, String eventId) {
	if (context != null && !TextUtils.isEmpty(eventId)) {
	    // Builds the same "_t" key that onEventBegin used; a negative result is treated as an
	    // error and no event is recorded.
	    int duration = sessionTracker.endTimer(context, "_t" + eventId);
	    if (duration < 0) {
		Logger.error("MobclickAgent", "event duration less than 0 in onEventEnd");
	    } else {
		sessionTracker.onEvent(context, eventId, duration);
	    }
	} else {
	    Logger.info("MobclickAgent", "input Context is null or event_id is empty");
	}
    }
}

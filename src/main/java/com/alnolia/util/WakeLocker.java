/*
 * Keeps the screen on at full brightness through one static wake lock shared by all callers and
 * created lazily on the first acquire.
 */
package com.alnolia.util;

import android.content.Context;
import android.os.PowerManager;

import com.alnolia.tv.util.Logger;

public class WakeLocker {
	
	private static PowerManager.WakeLock wakeLock;
	
	private static final Logger logger = Logger.getLogger(WakeLocker.class);
	
	public static void acquire(Context ctx) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, ctx.getPackageName());
		}
		// The lock is reference-counted by default, so each acquire needs its own release.
		wakeLock.acquire();
		logger.debug("WakeLocker.acquire()");
	}
	
	public static void release() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			logger.debug("WakeLocker.release()");
		}
	}
}

/*
 * Passes info-level messages with their tag on to the Android log.
 */
package com.cyvolio.common.member;

import android.util.Log;

public class XLLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}

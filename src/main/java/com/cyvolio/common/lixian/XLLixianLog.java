/*
 * Forwards info messages to Android's Log.i, tag and message unchanged.
 */
package com.cyvolio.common.lixian;

import android.util.Log;

public class XLLixianLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}

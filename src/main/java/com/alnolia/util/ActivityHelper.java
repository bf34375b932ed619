package com.alnolia.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size of the running activity, kept for code that has no activity at hand.
 */
public final class ActivityHelper {

	private static DisplayMetrics metrics;

	/**
	 * Stores the activity's display size. Before the first call the system display size is used.
	 */
	public static void init(Activity activity) {
		// A fresh object is filled and then published, so readers never see a half-filled one.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The size is a snapshot. A later rotation or resize is seen only after init runs again.
		metrics = dm;
	}

	public static int getScreenWidth() {
		return (metrics != null ? metrics : Resources.getSystem().getDisplayMetrics()).widthPixels;
	}

	public static int getScreenHeight() {
		return (metrics != null ? metrics : Resources.getSystem().getDisplayMetrics()).heightPixels;
	}
}

/*
 * Builds a startup report of type android_tv_start. Its values u0 to u7 are the app key, version
 * name, OS release, model, first-run flag "1" or "0", device id and channel code, then 0 when isTv
 * is true, else 1.
 */
package com.alnolia.tv.stat;

import android.content.Context;
import android.os.Build;

import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.update.VersionHelper;

public final class StartReport extends ReportRequest {

	public StartReport(Context context) {
		super("android_tv_start");
		addValue(AppUtils.getAppKey(context));
		addValue(VersionHelper.getVersionName(context));
		addValue(Build.VERSION.RELEASE);
		addValue(Build.MODEL);
		addValue(AppUtils.isFirstRun(context) ? "1" : "0");
		addValue(AppUtils.getDeviceId(context));
		addValue(AppUtils.getChannelCode(context));
		addInt(AppUtils.isTv() ? 0 : 1);
	}

}

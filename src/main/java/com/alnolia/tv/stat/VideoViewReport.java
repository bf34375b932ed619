package com.alnolia.tv.stat;

import android.content.Context;

import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.update.ModuleConfig;
import com.alnolia.tv.update.VersionHelper;

public final class VideoViewReport extends ReportRequest {

	/**
	 * Fields u0 to u9 in this order, ending with the device id and the download engine module's
	 * version.
	 */
	public VideoViewReport(Context context, String hash, int second,
			long startTime, long duration, int protocol, int ipSegment) {
		super("android_tv_vv");
		addValue(VersionHelper.getVersionName(context));
		addValue(hash);
		addInt(second);
		addLong(startTime);
		addValue(AppUtils.getAppKey(context));
		addLong(duration);
		addInt(protocol);
		addInt(ipSegment);
		addValue(AppUtils.getDeviceId(context));
		addValue(ModuleConfig.getLocalInfo().version);
	}

}

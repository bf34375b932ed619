/*
 * Returns the running package's versionName from PackageManager, or an empty string when the
 * lookup throws NameNotFoundException, which is logged.
 */
package com.alnolia.tv.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alnolia.tv.util.Logger;

public class VersionHelper {
	private static final Logger logger = Logger.getLogger(VersionHelper.class);

	/**
	 * 取当前版本
	 */
	public static String getVersionName(Context context) {
		// 返回包的版本名
		String versionName = ""; 
		try { 
			// Flags 0 asks for only the basic package information, which includes versionName.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
			versionName = pi.versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			logger.error(e);
		}
		return versionName;
	}
}

/*
 * Builds a crash report of type android_tv_crash with u0 the version name, u1 the OS release, u2
 * the device model and u3 the given crash text.
 */
package com.alnolia.tv.stat;

import android.content.Context;
import android.os.Build;

import com.alnolia.tv.update.VersionHelper;

public final class CrashReport extends ReportRequest {
    public CrashReport(Context context, String crashInfo) {
        super("android_tv_crash");
        addValue(VersionHelper.getVersionName(context));
        addValue(Build.VERSION.RELEASE);
        addValue(Build.MODEL);
        addValue(crashInfo);
    }
}

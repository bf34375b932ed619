/*
 * Builds an action report whose query string carries type android_tv_action, then u0 the app key,
 * u1 the version name and u2 the action.
 */
package com.alnolia.tv.stat;

import android.content.Context;

import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.update.VersionHelper;

public final class ActionReport extends ReportRequest {
    public ActionReport(String action, Context context) {
        super("android_tv_action");
        addValue(AppUtils.getAppKey(context));
        addValue(VersionHelper.getVersionName(context));
        addValue(action);
    }
}

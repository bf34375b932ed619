/*
 * Keeps one usage row per package name. Each method first returns false or 0 for a null or empty
 * name, then looks the row up through findBy on the packageName column. The write methods upsert:
 * they insert a new row when none exists, otherwise they change the loaded row and update it. They
 * report success when the insert id is not -1, or when the update touched exactly one row.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.text.TextUtils;

public class AppUsageInfoDao extends BaseDao<AppUsageInfo> {

    public AppUsageInfoDao(Context context) {
        super(context, AppUsageInfo.class);
    }

    /**
     * Unpinning a package that has no row still inserts a row, with topedTime 0 and openedTimes 0.
     */
    public boolean setAppTopped(String packageName, boolean needTopped) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        AppUsageInfo info = findBy(AppUsageInfo.COLUMN_NAME_OF_PKG_NAME, packageName);
        if (info == null) {
            info = new AppUsageInfo();
            info.packageName = packageName;
            // The pin marker is the current time, so pins made later hold larger values; 0 means
            // not pinned, which is all isTopped checks.
            info.topedTime = needTopped ? System.currentTimeMillis() : 0;
            info.openedTimes = 0;
            long id = insert(info);
            return (id != -1);
        } else {
            info.topedTime = needTopped ? System.currentTimeMillis() : 0;
            return update(info) == 1;
        }
    }

    /**
     * The first call for a package creates its row with a count of 1; each later call loads the
     * row, adds one and writes it back.
     */
    public boolean add1Open(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        AppUsageInfo info = findBy(AppUsageInfo.COLUMN_NAME_OF_PKG_NAME, packageName);
        if (info == null) {
            info = new AppUsageInfo();
            info.packageName = packageName;
            info.topedTime = 0;
            info.openedTimes = 1;
            long id = insert(info);
            return (id != -1);
        } else {
            info.openedTimes++;
            return update(info) == 1;
        }
    }

    public boolean isTopped(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        AppUsageInfo info = findBy(AppUsageInfo.COLUMN_NAME_OF_PKG_NAME, packageName);
        // A package with no row counts as not pinned.
        return info != null && info.topedTime > 0;
    }

    public int getOpenedTimes(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }
        AppUsageInfo info = findBy(AppUsageInfo.COLUMN_NAME_OF_PKG_NAME, packageName);
        // A package with no row reports 0 opens.
        return info != null ? info.openedTimes : 0;
    }
}

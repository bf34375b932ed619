/*
 * Describes one installed app for the launcher together with its usage counters. Only packageName,
 * openedTimes and topedTime carry DbField annotations as stored columns. Icon, title, intent,
 * installTime and isSystemApp have no annotation and are filled in memory.
 */
package com.alnolia.data.local;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppUsageInfo extends BaseInfo {
    /**
     * The same string names the packageName column and is the key AppUsageInfoDao passes to
     * findBy, so the column and its lookups always match.
     */
    public final static String COLUMN_NAME_OF_PKG_NAME = "packageName";

    /** 该包名的应用程序图标(自己抓取) */
    public Drawable icon;
    /** 该包名的应用程序名称(自己抓取) */
    public CharSequence title;
    /** 启动意图(自己抓取) */
    public Intent intent;
    /** 程序包名 */
    @DbField(isNull = false, name = COLUMN_NAME_OF_PKG_NAME, type = DbField.DataType.TEXT)
    public String packageName;
    /** 程序安装时间 */
    public long installTime;
    /** 程序被打开次数 */
    @DbField(name = "openedTimes", type = DbField.DataType.INTEGER)
    public int openedTimes;
    /** 是否系统程序 */
    public boolean isSystemApp;
    /** 置顶时间 */
    @DbField(name = "topedTime", type = DbField.DataType.INTEGER)
    public long topedTime;

    /**
     * Replaces any earlier intent with an explicit MAIN/LAUNCHER intent for the given component;
     * setFlags overwrites any flags already set instead of adding to them.
     */
    public final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }

    @Override
    public String toString() {
        // A null title prints as "null".
        return this.title + ": openedTimes=" + openedTimes + ", installTime=" + installTime
            + ", topedTime=" + topedTime + ", systemApp=" + isSystemApp;
    }
}

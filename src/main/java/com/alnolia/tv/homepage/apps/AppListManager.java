/*
 * Keeps one process-wide list of launchable apps, merged with stored usage records and sorted for
 * display. loadApps works in two guarded steps. While loadPending is set, it rebuilds the list
 * from the package manager's launcher activities. While sortPending is set, it then sorts that
 * list, and it clears each flag once its step is done. getApps and getTopApps return null until
 * both flags are clear, so loadApps must run first, and setting loadPending from outside, as
 * AppChangedReceiver does, hides the list until the next load.
 */
package com.alnolia.tv.homepage.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.alnolia.data.local.AppUsageInfo;
import com.alnolia.data.local.AppUsageInfoDao;
import com.alnolia.tv.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 应用列表管理类
 */
public final class AppListManager {
    private static final Logger log = Logger.getLogger("AppInfoLoader");
    
    private static AppListManager instance;
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppListManager getInstance() {
        if (instance == null) {
            instance = new AppListManager();
        }
        return instance;
    }
    
    private AppListManager() {}
    
    /**
     * Cleared and refilled on every reload rather than replaced, and getApps returns this same
     * object, so a caller holding it sees later changes.
     */
    private ArrayList<AppUsageInfo> apps;
    
    /**
     * 是否需要从系统重新加载应用列表
     */
    public boolean loadPending = true;
    
    /**
     * 是否需要重新排序应用列表
     */
    public boolean sortPending = true;
    
    public ArrayList<AppUsageInfo> getApps() {
        ArrayList<AppUsageInfo> result = null;
        
        if (!loadPending && !sortPending) {
            result = apps;
        }
        
        return result;
    }
    
    /**
     * Returns a new list holding the first entries, at most 12: 30 apps give 12, 5 give 5, and an
     * empty list gives null.
     */
    public ArrayList<AppUsageInfo> getTopApps() {
        ArrayList<AppUsageInfo> result = null;
        int maxCount = 12;
        
        if (!loadPending && !sortPending && apps != null) {
            maxCount = apps.size() <= maxCount ? apps.size() : maxCount;
            
            if (maxCount > 0) {
                result = new ArrayList<AppUsageInfo>(apps.subList(0, maxCount));
            }
        }
        
        return result;
    }
    
    public void loadApps(final Context ctx) {
        long start = System.currentTimeMillis();
        
        if (loadPending) {
            final PackageManager pm = ctx.getPackageManager();
            
            AppUsageInfoDao dao = new AppUsageInfoDao(ctx);
            
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            // Each activity in the launcher category becomes one entry, so an app with two such
            // activities appears twice.
            List<ResolveInfo> ras = pm.queryIntentActivities(intent, 0);
            
            if (ras != null) {
                final int  N = ras.size(); 
                
                if (apps == null) {
                    apps = new ArrayList<AppUsageInfo>(N);
                }
                
                apps.clear();
                
                for (int index = 0; index < N; index++) {
                    
                    ResolveInfo r = ras.get(index);
                    
                    String packageName = r.activityInfo.applicationInfo.packageName;
                    
                    // The app's own package is left out, compared without regard to case.
                    if (packageName.equalsIgnoreCase("com.cyvolio.kankan.tv")) {
                        continue;
                    }

                    // A stored record is reused so that its usage fields such as openedTimes and
                    // topedTime carry into the sort; a new app starts with default values.
                    AppUsageInfo app = dao.findBy("packageName", packageName);
                    
                    if ( app == null) {
                        app = new AppUsageInfo();
                    }

                    // An updated system app also counts as a system app.
                    app.isSystemApp = (r.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    ((r.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
                    app.title = r.loadLabel(pm);
                    app.packageName = packageName;
                    // The first install time is preferred; when the package lookup fails it is 0,
                    // and the apk file's modification time is used instead.
                    app.installTime = firstNonZero(getFirstInstallTime(pm, app.packageName),
                            getApkModifiedTime(pm, app.packageName));
                    app.setActivity(new ComponentName(r.activityInfo.applicationInfo.packageName, 
                            r.activityInfo.name), 
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    app.icon = r.activityInfo.loadIcon(pm);
                    
                    apps.add(app);
                }
            }
            
            // loadPending is cleared even when the query returned null; in that case the previous
            // list is kept unchanged, and a sort is still forced.
            loadPending = false;
            sortPending = true;
        }
        
        if (sortPending) {
            
            if (apps != null) {
                Collections.sort(apps, usageComparator);
            }
            
            sortPending = false;
        }
        
        log.verbose("load&sort all apps costs time: "
                + (System.currentTimeMillis() - start) + "ms");
    }
    
    // last modification time of the installed apk, 0 if unknown
    private static long getApkModifiedTime(PackageManager pm, String packageName) {
        long time = 0L;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            // sourceDir is the path of the installed apk; a missing file or an unknown package
            // leaves the time at 0.
            File file = new File(applicationInfo.sourceDir);
            if (file.exists()) {
                time = file.lastModified();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return time;
    }
    
    private static long getFirstInstallTime(PackageManager pm, String packageName) {
        long firstInstallTime;
        try {
            firstInstallTime = pm.getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            firstInstallTime = 0L;
        }
        return firstInstallTime;
    }
    
    // returns the first value that is not 0, or 0 if all are
    private static long firstNonZero(long... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0L) {
                return values[i];
            }
        }
        return 0L;
    }
    
    private Comparator<AppUsageInfo> usageComparator = new Comparator<AppUsageInfo>() {

        @Override
        public int compare(AppUsageInfo a, AppUsageInfo b) {
            // Orders by topedTime, then openedTimes, then installTime, each larger value first.
            // With equal topedTime and openedTimes 5 against 2, a comes first and -1 is returned.
            // It returns 0 only when all three are equal, and Collections.sort is stable, so such
            // ties keep the package manager's order.
            int result = -1;
            
            // 按置顶时间
            if (a.topedTime != b.topedTime) {
                if (a.topedTime > b.topedTime) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else {
                // 再按使用次数逆序
                if (a.openedTimes != b.openedTimes) {
                    result = a.openedTimes > b.openedTimes ? -1 : 1;
                } else {
                    // 最后按安装时间逆序
                    if (a.installTime != b.installTime) {
                        result = a.installTime > b.installTime ? -1 : 1;
                    } else {
                        result = 0;
                    }
                }
            } 

            return result;
        }
    };
}

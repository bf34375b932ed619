/*
 * Tests AppListManager against apps registered in Robolectric's package manager and usage records
 * written through AppUsageInfoDao. loadApps reads the launcher entries and applies pin and open
 * data, and getTopApps returns the ordered result. setUp marks the shared singleton's list as
 * pending before each test. The last test shows that a package broadcast brings back that same
 * pending state.
 */
package com.alnolia.tv.homepage.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.alnolia.data.local.AppUsageInfo;
import com.alnolia.data.local.AppUsageInfoDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's launchable apps, ordered pinned first, then by opens, then newest installed;
 * a package broadcast marks the list stale.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppListManager.getInstance().loadPending = true;
    }

    /** Installs a launchable app, as the package manager would list it. */
    public static void install(Application app, String pkg, String label, long installTime, boolean system) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.sourceDir = "/data/app/" + pkg + "/base.apk";
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pi.firstInstallTime = installTime;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.applicationInfo = ai;
        ri.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, ri);
    }

    /**
     * Reduces the list to package names, so one equality check covers the whole order.
     */
    private static List<String> names(List<AppUsageInfo> apps) {
        List<String> out = new ArrayList<String>();
        for (AppUsageInfo info : apps) {
            out.add(info.packageName);
        }
        return out;
    }

    @Test
    public void pinnedFirstThenByOpensThenNewestInstalled() {
        install(app, "org.example.old", "Old", 1000L, false);
        install(app, "org.example.new", "New", 3000L, false);
        install(app, "org.example.used", "Used", 2000L, false);
        install(app, "org.example.pinned", "Pinned", 500L, true);
        // The app's own package is installed too, and it is absent from the expected list below.
        install(app, "com.cyvolio.kankan.tv", "Self", 4000L, false);
        AppUsageInfoDao dao = new AppUsageInfoDao(app);
        // Expected order: the pinned system app comes first even though it was installed earliest.
        // Next is the app opened once. The unopened apps follow by install time, so 3000 comes
        // before 1000.
        dao.add1Open("org.example.used");
        dao.setAppTopped("org.example.pinned", true);

        AppListManager.getInstance().loadApps(app);

        List<AppUsageInfo> apps = AppListManager.getInstance().getTopApps();
        assertEquals(java.util.Arrays.asList("org.example.pinned", "org.example.used",
                "org.example.new", "org.example.old"), names(apps));
        assertTrue(apps.get(0).isSystemApp);
        assertEquals("Used", apps.get(1).title.toString());
        assertEquals("org.example.used.Main", apps.get(1).intent.getComponent().getClassName());
    }

    @Test
    public void theLaterPinnedAppComesFirst() throws InterruptedException {
        install(app, "org.example.weather", "天气", 1000L, false);
        install(app, "org.example.music", "音乐", 2000L, false);
        AppUsageInfoDao dao = new AppUsageInfoDao(app);
        dao.setAppTopped("org.example.music", true);
        // The pause separates the two pin calls in time. Weather, pinned second, must then be
        // listed ahead of music.
        Thread.sleep(5);
        dao.setAppTopped("org.example.weather", true);

        AppListManager.getInstance().loadApps(app);

        assertEquals(java.util.Arrays.asList("org.example.weather", "org.example.music"),
                names(AppListManager.getInstance().getTopApps()));
    }

    @Test
    public void aPackageBroadcastMarksTheListStale() {
        install(app, "org.example.old", "Old", 1000L, false);
        AppListManager.getInstance().loadApps(app);
        assertEquals(1, AppListManager.getInstance().getTopApps().size());
        assertFalse(AppListManager.getInstance().loadPending);

        // the system hands the broadcast to the receiver the manifest declares
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.added"))
                .setClass(app, AppChangedReceiver.class));
        // Idling the main looper runs the receiver. Afterwards the list is pending again and
        // getTopApps returns null.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppListManager.getInstance().loadPending);
        assertEquals(null, AppListManager.getInstance().getTopApps());
    }
}

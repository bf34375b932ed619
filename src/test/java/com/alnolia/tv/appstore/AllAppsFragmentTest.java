/*
 * Installs two packages, one flagged as a system app, and waits for the all-apps grid to list
 * both. It selects each app in turn and opens the popup menu. For the system app there is no entry
 * 3, and entry 1 pins it. For the other app, entry 3 starts a delete intent for its package. Once
 * that package is removed and the result comes back OK, the grid holds only the system app.
 */
package com.alnolia.tv.appstore;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.alnolia.data.local.AppUsageInfo;
import com.alnolia.data.local.AppUsageInfoDao;
import com.alnolia.tv.homepage.apps.AppListManager;
import com.alnolia.tv.homepage.apps.AppListManagerTest;
import com.cyvolio.kankan.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * All apps in a grid; the menu pins or unpins the focused app and uninstalls it, but never a
 * system app.
 */
@RunWith(RobolectricTestRunner.class)
public class AllAppsFragmentTest {

    /**
     * Looks up an entry in the most recently shown popup window; gives null when the menu has no
     * view with that id.
     */
    private static View menuItem(int id) {
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return menu.getContentView().findViewById(id);
    }

    @Test
    public void menuPinsAndUninstallsTheFocusedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppListManager.getInstance().loadPending = true;
        // The assertions below show this system app at grid position 0 and the game at position 1.
        AppListManagerTest.install(app, "org.example.system", "System", 2000L, true);
        AppListManagerTest.install(app, "org.example.game", "Game", 1000L, false);
        // On a TV the window is attached in the same main-thread step as onResume, before the
        // apps load in the background comes back; the host attaches it first too.
        final AllAppsActivity activity = Robolectric.buildActivity(AllAppsActivity.class)
                .create().start().postCreate(null).visible().resume().postResume().get();
        final GridView grid = (GridView) activity.findViewById(R.id.allapps_gridview);
        // The list loads in the background, so the test idles until the adapter exists and counts
        // both apps.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        grid.setSelection(0);
        activity.toggleMenu();
        // The menu for a system app is built without an entry of id 3, so the lookup finds
        // nothing.
        assertNull("no uninstall for a system app", menuItem(3));
        menuItem(1).performClick();
        assertTrue(new AppUsageInfoDao(app).isTopped("org.example.system"));

        grid.setSelection(1);
        activity.toggleMenu();
        assertNotNull(menuItem(1));
        menuItem(3).performClick();
        // The uninstall is started for a result, which is what lets the grid refresh when it
        // returns.
        Intent uninstall = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.example.game", uninstall.getDataString());

        // The package leaves the package manager before the result is delivered, so the reload
        // that the result triggers no longer sees the game.
        shadowOf(app.getPackageManager()).deletePackage("org.example.game");
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("org.example.system", ((AppUsageInfo) grid.getAdapter().getItem(0)).packageName);
    }
}

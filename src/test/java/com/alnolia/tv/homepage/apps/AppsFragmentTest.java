/*
 * Builds the main screen with one extra launchable app installed and the app list marked pending.
 * It then focuses the apps tab and clicks tiles by id: 1 is all apps, 2 is the store and 3 is the
 * installed player. Each click is checked through the next activity Robolectric recorded. The app
 * click is also checked through its open count in AppUsageInfoDao.
 */
package com.alnolia.tv.homepage.apps;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnolia.data.local.AppUsageInfoDao;
import com.alnolia.tv.TvResources;
import com.alnolia.tv.appstore.AllAppsActivity;
import com.alnolia.tv.appstore.AppStoreActivity;
import com.alnolia.tv.appstore.AppStoreManager;
import com.alnolia.tv.homepage.MainActivity;
import com.cyvolio.kankan.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ContentServer;

/**
 * The apps tab of the main screen: the all-apps and store tiles, then the device's apps; a tile
 * opens its app and counts the open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = TvResources.class)
public class AppsFragmentTest {

    @Test
    public void appsTabShowsTilesAndOpensApps() throws Exception {
        ContentServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppListManager.getInstance().loadPending = true;
        AppListManagerTest.install(app, "org.example.player", "Player", 1000L, false);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Focusing the apps button switches to tab 0. Its tiles load later, hence the wait for
        // tile id 3.
        main.findViewById(R.id.home_apps).requestFocus();
        idleUntil(() -> main.getMetroWidget() != null && main.getMetroWidget().findViewById(3) != null);
        assertEquals(0, main.getCurrentTabIndex());
        View appTile = main.getMetroWidget().findViewById(3);
        assertEquals("Player", ((TextView) appTile.findViewById(R.id.app_title)).getText().toString());

        appTile.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("org.example.player.Main", started.getComponent().getClassName());
        // One click counts exactly one open for the package.
        assertEquals(1, new AppUsageInfoDao(app).getOpenedTimes("org.example.player"));

        main.getMetroWidget().findViewById(1).performClick();
        assertEquals(AllAppsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With AppStoreManager.mode set to 1, the store tile's activity starts only after queued
        // work. The wait therefore peeks at the next started activity without removing it. The
        // intent's image extra must then hold an http URL.
        AppStoreManager.mode = 1;
        main.getMetroWidget().findViewById(2).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(AppStoreActivity.class.getName(), store.getComponent().getClassName());
        assertNotNull(store.getStringExtra("image"));
        assertTrue(store.getStringExtra("image").startsWith("http://"));
    }
}

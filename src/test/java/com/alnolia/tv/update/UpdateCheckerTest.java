/*
 * Drives the update check against the content server stub in two ways: from the settings tile
 * started by hand, and from the check that runs after the main screen starts. A release is
 * published with ContentServer.releaseVersion, and offered waits until a MessageDialog naming that
 * version is showing. The exit handler is swapped for a counter, so a test can see that the app
 * asked to quit without the process ending. tearDown publishes "1.0" again, so a later test finds
 * no newer version.
 */
package com.alnolia.tv.update;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.user.UserTests;
import com.alnolia.tv.util.PlayerSettings;
import com.alnolia.tv.widget.MessageDialog;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ContentServer;
import stubs.DeviceStorage;
import stubs.HostApplication;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private MainActivity activity;
    /**
     * Counts the calls of the swapped exit handler, and is reset with each new test instance.
     */
    private final AtomicInteger exits = new AtomicInteger();

    @Before
    public void setUp() {
        ContentServer.start();
        DeviceStorage.start();
        HostApplication.exitHandler = exits::incrementAndGet;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Puts the published release back to "1.0", so the next test's start-up check has no
        // update to offer.
        ContentServer.releaseVersion("1.0", 1);
        HostApplication.exitHandler = null;
    }

    /**
     * Polls until the latest dialog is a showing MessageDialog whose message contains the version,
     * and returns it; a toast or an older dialog does not count.
     */
    private static Dialog offered(String version) {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).contains(version));
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void settingsTileSaysTheVersionIsTheLatestOrDownloadsAndInstallsTheNewOne() {
        // Item 5 of the navigation is selected, and the tile with view id 2112 is waited for,
        // since it is added after the selection.
        activity.getNaviFragment().selectItem(5);
        idleUntil(() -> activity.findViewById(2112) != null);
        activity.findViewById(2112).performClick();
        // With only "1.0" published, the check ends in the toast "已是最新版" and shows no dialog.
        idleUntil(() -> "已是最新版".equals(ShadowToast.getTextOfLatestToast()));

        ContentServer.releaseVersion("1.1", 1);
        activity.findViewById(2112).performClick();
        Dialog dialog = offered("1.1");
        assertTrue(message(dialog).contains("1.修复已知问题"));
        dialog.findViewById(R.id.dialog_positive).performClick();
        // The download runs off the main thread, so the main looper is idled until the installer
        // intent is started.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data path is the downloaded package file, which must not be empty.
        assertTrue(new File(install.getData().getPath()).length() > 0);
        assertEquals("the app quits for the installer", 1, exits.get());
    }

    @Test
    public void afterStartAnIgnoredVersionIsLeftAndARefusedForcedOneQuits() {
        ContentServer.releaseVersion("1.1", 2);
        // Idling for one second lets the check that follows the start of the activity run and find
        // "1.1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        offered("1.1").findViewById(R.id.dialog_neutral).performClick();
        // The neutral button stores the offered version under ignored_version in the preferences,
        // which is how that version is skipped later.
        assertEquals("1.1", PlayerSettings.getInstance(activity).preferences.getString("ignored_version", ""));

        ContentServer.releaseVersion("1.2", 3);
        // The check is run directly this time, because the start-up check has already run.
        UpdateChecker.getInstance(activity).check();
        Dialog forced = offered("1.2");
        // With 3 as the second value, the negative button reads "退出", and pressing it both
        // finishes the activity and calls the exit handler once.
        assertEquals("退出", ((TextView) forced.findViewById(R.id.dialog_negative)).getText().toString());
        forced.findViewById(R.id.dialog_negative).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, exits.get());
    }
}

/*
 * Robolectric tests of the download selection screen, driven the way the detail screen and a
 * remote control would drive it. openSelection stores a clone of an episode list in the
 * DownloadState singleton and then builds DownloadSelectionActivity, so each test starts
 * ContentServer and MediaServerHost before opening the screen. The tests move focus with press,
 * tick episodes through their buttons and press download. They then check the toast, the queued
 * task, the saved DownloadVideoInfo row, the low-space warning and the screen's restore after
 * recreation.
 */
package com.alnolia.tv.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.data.local.DownloadVideoInfoDao;
import com.alnolia.mediaserver.MediaServerHost;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.download.storage.StorageManager;
import com.cyvolio.kankan.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadSelectionTest {

    /** The detail screen's part: hands the episodes over and opens the selection screen. */
    static Activity openSelection(EpisodeList list) {
        // The screen gets a clone rather than the test's own list object, so a test can keep its
        // list and reopen the screen with it later, as the second test does.
        DownloadState.getInstance().episodeList = list.clone();
        Activity activity = Robolectric.buildActivity(DownloadSelectionActivity.class).setup().get();
        // Lets pending background work run before the caller reads the screen's views.
        MediaServerHost.idle(100);
        return activity;
    }

    /**
     * Depth-first walk that collects every view whose id is the episode item id. A match is cast
     * to Button and its children are not searched. Non-matching groups are searched child by
     * child, so the list comes back in layout order, and the tests index into it by episode.
     */
    static List<Button> episodeButtons(View root) {
        List<Button> found = new ArrayList<Button>();
        if (root.getId() == R.id.detail_tv_episode_selection_item) {
            found.add((Button) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(episodeButtons(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }


    /** A key press as the window delivers it: an arrow that no view handles moves the focus that way. */
    static void press(Activity activity, int keyCode, int direction) {
        // Robolectric only routes a key to the view the shadow reports as focused, so the shadow's
        // focus is synced before each half of the press.
        View focused = activity.getWindow().getCurrentFocus();
        shadowOf(activity).setCurrentFocus(focused);
        // When no view consumes ACTION_DOWN, the code does what the window itself would do: it
        // searches for the next focusable view in that direction and moves focus there.
        if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
            focused.focusSearch(direction).requestFocus(direction);
        }
        // Re-syncs after the move, so ACTION_UP reaches the newly focused view rather than the old
        // one.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void rightOnTheQualityRowReachesTheNextHigherQualityAndDownTheTabsThenTheStorages() throws Exception {
        ContentServer.start();
        MediaServerHost.start();
        Activity activity = openSelection(DataProxy.getInstance().getMovieEpisodes(1, 201, false));
        assertTrue(activity.findViewById(R.id.profile_btn_480p).requestFocus());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);
        assertTrue(activity.findViewById(R.id.profile_btn_720p).isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN);
        assertTrue(activity.getWindow().getCurrentFocus() instanceof com.viewpagerindicator.CustomWidthTabPageIndicator.TabView);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN);
        assertTrue(activity.getWindow().getCurrentFocus() instanceof StorageButton);
    }

    @Test
    public void aTickedEpisodeIsQueuedPerPartSavedAndThenMarkedDownloaded() throws Exception {
        ContentServer.start();
        ITaskManager tasks = MediaServerHost.start();
        EpisodeList list = DataProxy.getInstance().getMovieEpisodes(1, 201, false);
        Activity activity = openSelection(list);
        List<Button> buttons = episodeButtons(activity.getWindow().getDecorView());
        // This list yields six episode buttons, and the screen opens with focus on the first of
        // them.
        assertEquals(6, buttons.size());

        // The screen opens on episode 1; RIGHT, then ENTER on the focused view, ticks episode 2.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);
        // A click on the focused view stands in for pressing ENTER on it.
        activity.getWindow().getCurrentFocus().performClick();
        activity.findViewById(R.id.bt_download).performClick();

        // Starting the download finishes the screen and shows the add-to-my-videos toast.
        assertTrue(activity.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tips_add_to_my_video), ShadowToast.getTextOfLatestToast());
        Episode.Part part = list.episodes[1].parts[0];
        // A task is found by its URL, and profile 3 is the quality queued here. waitForState waits
        // until that task reaches state 3, the value this package's tests count as finished.
        String url = part.getURLByProfile(3).url;
        TaskInfo task = MediaServerHost.waitForState(tasks, url, 3);
        // The task key starts with the part id, then "_1_", the title and the episode label; the
        // key itself is the failure message.
        assertTrue(task.key, task.key.startsWith(part.id + "_1_大宅门前 第2集"));
        DownloadVideoInfo info = null;
        // The row is written asynchronously, so the test polls up to 100 times at 50 ms, about 5
        // seconds, before asserting it exists.
        for (int i = 0; i < 100 && info == null; i++) {
            Thread.sleep(50);
            info = new DownloadVideoInfoDao(activity).findBy("partId", String.valueOf(part.id));
        }
        assertNotNull(info);
        assertEquals(201, info.videoId);

        // Reopening the screen with the same list shows episode 2 (index 1) as already downloaded,
        // while episode 3 is not marked.
        buttons = episodeButtons(openSelection(list).getWindow().getDecorView());
        assertTrue(buttons.get(1).isSelected());
        assertFalse(buttons.get(2).isSelected());
    }

    @Test
    public void tooLittleSpaceOpensTheStorageWarning() throws Exception {
        ContentServer.start();
        MediaServerHost.start();
        Activity activity = openSelection(DataProxy.getInstance().getMovieEpisodes(1, 201, false));
        episodeButtons(activity.getWindow().getDecorView()).get(0).performClick();
        // Registers the first volume's download path with 100 blocks in total and 0 free or
        // available, so the space check before download fails.
        ShadowStatFs.registerStats(StorageManager.peekInstance().getVolumes().get(0).getDownloadPath(), 100, 0, 0);
        activity.findViewById(R.id.bt_download).performClick();

        // The warning is a separate activity, so its intent is taken and built by hand to show the
        // dialog.
        Intent warning = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarningDialogActivity.class.getName(), warning.getComponent().getClassName());
        Activity dialogActivity = Robolectric.buildActivity(WarningDialogActivity.class, warning).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Dismissing the dialog finishes its host activity once pending work has run.
        MediaServerHost.idle(100);
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void theScreenComesBackWhenTheSystemRecreatesIt() throws Exception {
        ContentServer.start();
        MediaServerHost.start();
        EpisodeList list = DataProxy.getInstance().getMovieEpisodes(1, 201, false);
        // The list goes both into DownloadState and into the intent's "episodelist" extra, so the
        // recreated activity has it in its intent.
        DownloadState.getInstance().episodeList = list.clone();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadSelectionActivity.class);
        intent.putExtra("episodelist", list);
        ActivityController<DownloadSelectionActivity> controller = Robolectric.buildActivity(DownloadSelectionActivity.class, intent).setup();
        // Recreation destroys the activity and creates a new one; the new one still shows one
        // episode list in its container.
        controller.recreate();
        MediaServerHost.idle(100);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.detail_episode_list_container)).getChildCount());
    }
}

/*
 * Opens the detail screen from an intent or a deep link, waits until the episode loading view is
 * gone, and drives it with clicks and remote key presses against the content server stub. Checks
 * that a saved play record picks the episode the play button names, and that the play info
 * provider gets that index and the episode list before the player starts. Checks that the episode
 * dialog's result changes the episode and referer, and that a link without a product id finishes
 * the screen. For a logged-in user, checks that favorites toggle locally and online, and that a
 * paid title plays as a trial until paid.
 */
package com.alnolia.tv.detail;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.alnolia.tv.player.PlayerActivityTest.login;
import static com.alnolia.tv.player.PlayerActivityTest.onlineRecords;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.data.local.FavoriteRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.player.PlayInfoProvider;
import com.alnolia.tv.player.PlayerActivity;
import com.alnolia.tv.user.login.LoginManager;
import com.cyvolio.kankan.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;


import stubs.ContentServer;

/** The detail page shows a title from the server and plays, picks episodes, keeps favorites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class DetailActivityTest {
    /**
     * The application context that every test's DAOs and intents share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Started before every test, since each opened screen fetches the title from it.
        ContentServer.start();
        // A TV has no touch mode: views take focus from the remote.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    /**
     * Builds the extras the screen reads; the fixed referer 101 is the value the player intent is
     * later checked to carry.
     */
    private DetailActivity open(int type, int id, int productId) throws InterruptedException {
        return open(new Intent(app, DetailActivity.class).putExtra("id", id).putExtra("type", type)
                .putExtra("productId", productId).putExtra("referer", "101"));
    }

    private DetailActivity open(Intent intent) throws InterruptedException {
        // setup runs the screen to resumed. The loading view going GONE marks the end of the
        // episode load. The null check covers the moment before that view is inflated.
        final DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.pd_episode_loading) != null
                && activity.findViewById(R.id.pd_episode_loading).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(DetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(DetailActivity activity, int keyCode) {
        // Robolectric's activity reports the focus it is told; the window's is the real one.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        // Focus is synced again before the up event, because the down event may have moved it and
        // the up must reach the new holder.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void showsTheTitleMovesAmongThePanelsAndPlaysTheRecordedEpisode() throws Exception {
        PlayRecordDao records = new PlayRecordDao(app);
        // Gets or creates the record for title 204; index 2 with part 0 at 30000 ms makes the play
        // button name the third episode, 第3集, since the label counts from 1.
        PlayRecord record = records.getBaseRecord(204, false);
        record.index = 2;
        record.partindex = 0;
        record.movietiming = 30000;
        record.playtime = records.getCurrentTimestamp();
        record.devicetype = "tv";
        records.save(record);

        DetailActivity activity = open(1, 204, 0);
        assertEquals("都市情缘", text(activity, R.id.tv_movie_name));
        assertEquals("第3集", text(activity, R.id.btn_intermediatepage_play_movie));
        // Focus must start on the play panel: right moves to selections, then to favorites, and
        // left moves back.
        assertTrue(activity.findViewById(R.id.panel_intermediatepage_play_movie).requestFocus());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.findViewById(R.id.panel_intermediatepage_selections).isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.findViewById(R.id.panel_intermediatepage_collect_movie).isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.findViewById(R.id.panel_intermediatepage_selections).isFocused());

        activity.findViewById(R.id.panel_intermediatepage_play_movie).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Play mode 0 and referer 101 come from the intent built in open; the provider keeps index
        // 2 from the record and the title's five episodes.
        assertEquals(0, player.getIntExtra("PLAY_MODE", -1));
        assertEquals("101", player.getStringExtra("referer"));
        assertEquals(2, PlayInfoProvider.getInstance().getIndex());
        assertEquals(5, PlayInfoProvider.getInstance().getList().episodes.length);
    }

    @Test
    public void anEpisodePickedInTheDialogOfALinkedTitleIsPlayed() throws Exception {
        // A deep link carries id, type and productId as query parameters instead of extras; here
        // id 201 and type 1.
        DetailActivity activity = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("kankantv://detail?id=201&type=1&title=x&productId=0")));
        activity.findViewById(R.id.panel_intermediatepage_selections).performClick();
        // The selection panel starts the dialog for a result; the test builds the dialog from that
        // same intent and delivers its result by hand.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        EpisodesSelectDialogActivity episodes = Robolectric
                .buildActivity(EpisodesSelectDialogActivity.class, dialog.intent).setup().get();
        // The episode grid is the content view's first child; title 201 has six entries.
        GridView grid = (GridView) ((ViewGroup) episodes.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, grid.getCount());
        // Clicking position 4 sets result code 1000 with the choice. Once that result is
        // delivered, the button reads 第5集 (position 4 counted from 1), and the player starts at
        // index 4 with referer 107.
        shadowOf(grid).performItemClick(4);
        assertEquals(1000, shadowOf(episodes).getResultCode());
        shadowOf(activity).receiveResult(dialog.intent, 1000, shadowOf(episodes).getResultIntent());
        assertEquals("第5集", text(activity, R.id.btn_intermediatepage_play_movie));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("107", player.getStringExtra("referer"));
        assertEquals(4, PlayInfoProvider.getInstance().getIndex());
    }

    @Test
    public void aLinkWithoutAProductIdClosesTheScreen() {
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("kankantv://detail?id=201&type=1&title=x"))).setup().get();
        // Without productId in the link the screen finishes during setup, so no wait is needed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPaidTitleIsATrialAndFavoritesAreReportedWhenLoggedIn() throws Exception {
        // login gives the user id used for the online records and the paid flag; finally clears
        // the paid flag and logs out, so later tests start anonymous and unpaid.
        String userId = login();
        try {
            DetailActivity activity = open(0, 105, 9001);
            // A paid title's play button shows the scan_movie text instead of an episode.
            assertEquals(app.getString(R.string.scan_movie), text(activity, R.id.btn_intermediatepage_play_movie));
            View collect = activity.findViewById(R.id.panel_intermediatepage_collect_movie);
            collect.performClick();
            assertEquals("已收藏", text(activity, R.id.btn_intermediatepage_collect_movie));
            // isNewRecord false means a favorite is stored for 105; after the second click it is
            // new again, meaning removed.
            assertFalse(new FavoriteRecordDao(app).getBaseRecord(105, true).isNewRecord());
            // stored under the channel type that the favorites page hands back to the detail
            assertEquals(0, new FavoriteRecordDao(app).getBaseRecord(105, true).type);
            // The online report is sent in the background, so the user's records on port 8082 are
            // polled until movie 105 appears.
            idleUntil(() -> onlineRecords(8082, userId).contains("\"movieid\":\"105\""));
            collect.performClick();
            assertEquals("收藏", text(activity, R.id.btn_intermediatepage_collect_movie));
            assertTrue(new FavoriteRecordDao(app).getBaseRecord(105, true).isNewRecord());

            activity.findViewById(R.id.panel_intermediatepage_play_movie).performClick();
            // Playing an unpaid title shows the vip_video toast yet still starts the player.
            assertEquals(app.getString(R.string.vip_video), ShadowToast.getTextOfLatestToast());
            assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // needBuy true marks the playback as a trial; after setPaid, the reopened screen gives
            // false.
            assertTrue(PlayInfoProvider.getInstance().needBuy);

            // once the user has paid for it, the title plays whole
            ContentServer.setPaid(userId, 9001, true);
            // Reopened so the screen loads the title again and sees the paid state.
            activity = open(0, 105, 9001);
            activity.findViewById(R.id.panel_intermediatepage_play_movie).performClick();
            assertFalse(PlayInfoProvider.getInstance().needBuy);
        } finally {
            ContentServer.setPaid(userId, 9001, false);
            LoginManager.getInstance().logout();
        }
    }
}

/*
 * Drives PlayerActivity under Robolectric against the content server, a media decoder and the
 * local media server. A test opens an episode the way the detail page does, presses remote keys,
 * moves the main looper's clock forward, and reads back what the decoder opened and which records
 * were saved. Time is simulated: positions and timers move only when advance idles the looper.
 * Tests that log in log out in a finally block. PlayerAnalyticsTest reuses setUp, play, episodes
 * and advance.
 */
package com.alnolia.tv.player;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.data.local.LiXianRecordDao;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.mediaserver.MediaServerHost;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.player.caption.CaptionManager;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.util.PlayerSettings;
import com.alnolia.widget.VideoView;
import com.cyvolio.kankan.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import stubs.ContentServer;
import stubs.MediaDecoder;
import stubs.RecordsServer;
import stubs.SignInServer;

/** The player plays the provider's episode, answers the remote, moves on at the end and resumes. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The content server answers the title and stream requests, and MediaDecoder keeps the
        // list of opened URLs that lastOpened and the error test read.
        ContentServer.start();
        MediaDecoder.start();
        // the local media server is bound, as on the TV
        MediaServerHost.start();
        // The caption manager keeps the first context of the process; each test has its own.
        Field instance = CaptionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next CaptionManager.getInstance build a fresh
        // manager bound to this test's context.
        instance.set(null, null);
    }

    /** Opens the player on episode {@code index} of a title, as the detail page does. */
    static ActivityController<PlayerActivity> play(EpisodeList list, int index) {
        // The play info is given before the launch. The activity is then built from the intent the
        // launcher actually started, as recorded by the application's shadow, so it receives
        // exactly the launcher's extras.
        PlayInfoProvider.startPlay(list, index, 0, false);
        Application app = RuntimeEnvironment.getApplication();
        PlayerLauncher.init();
        PlayerLauncher.launch(app, "100", "http://images.movie.example/p/1.jpg", "720P");
        // setup() runs create, start and resume, so loading has begun by the time play returns.
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    static EpisodeList episodes(int type, int id) {
        return DataProxy.getInstance().getMovieEpisodes(type, id, false);
    }

    /** Logs a user of the sign-in stand-in in; the records stand-in keeps the user's records. */
    public static String login() throws InterruptedException {
        SignInServer.start();
        RecordsServer.start();
        LoginManager.getInstance().login("alice", "alice123", false);
        // The login finishes asynchronously, so the helper waits for it before returning the user
        // id that onlineRecords queries with.
        idleUntil(() -> LoginManager.getInstance().isLoggedIn());
        return LoginManager.getInstance().getUser().id;
    }

    /** The first page of the user's records on the records stand-in (8080 plays, 8082 favorites). */
    public static String onlineRecords(int port, String userId) {
        // Reads the raw response text straight from the records server for this user.
        try (InputStream in = new URL("http://history.records.example:" + port
                + "/page?pagesize=20&pageindex=0&userid=" + userId).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure yields the empty string, so a caller polling with contains just keeps
            // waiting instead of throwing.
            return "";
        }
    }

    static void advance(long millis) {
        // Runs every main-looper task that falls due within the span; the player's timers and the
        // positions the tests read advance only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void press(PlayerActivity activity, int keyCode) {
        // A full press is a down event followed by an up event, as a remote sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    static String lastOpened() {
        List<String> opened = MediaDecoder.opened;
        // Takes the newest entry; this throws if nothing has been opened yet.
        return opened.get(opened.size() - 1);
    }

    @Test
    public void playsAtTheSettingsQualityAnswersTheRemoteAndMovesOnAtTheEnd() {
        // With play_profile at 2, both opened URLs below end in _2.
        PlayerSettings.getInstance(app).setInt("play_profile", 2);
        ActivityController<PlayerActivity> controller = play(episodes(1, 204), 3);
        PlayerActivity activity = controller.get();
        View buffering = activity.findViewById(R.id.player_video_rl_first_bufferring);
        // The first-buffering overlay shows at once and is gone after 300 ms.
        assertEquals(View.VISIBLE, buffering.getVisibility());
        advance(300);
        assertEquals(View.GONE, buffering.getVisibility());
        VideoView video = activity.getVideoView();
        assertTrue(video.isPlaying());
        assertEquals("http://127.0.0.1:8080/http://video-cdn.example/204/3_0_2.flv", lastOpened());

        // Center toggles pause. While paused, the control bar shows with a clock in two-digit
        // HH:MM form.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediacontroller_rl_control_bar).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.mediacontroller_tv_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        // Sticky battery broadcasts switch the charging icon on and off; each advance(10) lets the
        // receiver run on the main looper.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        advance(10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediacontroller_charging_thunder).getVisibility());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        advance(10);
        assertEquals(View.GONE, activity.findViewById(R.id.mediacontroller_charging_thunder).getVisibility());
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(video.isPlaying());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Up raises the music stream volume and shows the volume widget.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        advance(10);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_volume_widget).getVisibility());
        advance(3000);
        // Left seeks back far enough that the position ends under one second.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        advance(100);
        assertTrue(video.getCurrentPosition() < 1000);

        // 10300 ms of play takes episode 3 to its end. The URL then differs only in 3 becoming 4,
        // so the next episode opened at the same profile.
        advance(10000 + 300);
        assertEquals("http://127.0.0.1:8080/http://video-cdn.example/204/4_0_2.flv", lastOpened());
        assertTrue(video.isPlaying());
        // The end of episode 4 finishes the activity instead of opening another.
        advance(10000 + 300);
        assertTrue(activity.isFinishing());
        // After destruction, the base record of title 204 holds index 4 and is marked finished.
        controller.pause().stop().destroy();
        PlayRecord record = new PlayRecordDao(app).getBaseRecord(204, false);
        assertEquals(4, record.index);
        assertTrue(record.isFinished());
    }

    @Test
    public void theNextPlayOfAnEpisodeStartsNearWhereTheLastStoppedAndTheRecordIsReported() throws Exception {
        String userId = login();
        try {
            // the login's sync has stored the served records (it replaces the online ones)
            idleUntil(() -> !new PlayRecordDao(app).getAllRecordsOrdered(true).isEmpty());
            EpisodeList list = episodes(0, 101);
            ActivityController<PlayerActivity> first = play(list, 0);
            // 300 ms of start-up plus 8000 ms of play, then stopping the activity stores a record
            // whose timing is at least 8000.
            advance(300 + 8000);
            first.pause().stop().destroy();
            PlayRecord record = new PlayRecordDao(app).getBaseRecord(101, 0, 0, true);
            assertTrue(record.movietiming >= 8000);
            // Polls the records server until it lists movie 101 for this user, which shows the
            // record was reported.
            idleUntil(() -> onlineRecords(8080, userId).contains("\"movieid\":\"101\""));

            PlayerActivity second = play(list, 0).get();
            advance(300);
            int position = second.getVideoView().getCurrentPosition();
            // The replay resumes about five seconds before the saved point: a timing of 8300
            // requires a position from 3300 up to 4299.
            assertTrue(position >= record.movietiming - 5000 && position < record.movietiming - 4000);
        } finally {
            // Logging out in finally keeps a failed assertion from leaving the user signed in for
            // later tests.
            LoginManager.getInstance().logout();
        }
    }

    @Test
    public void aDeadStreamShowsTheErrorOverlayAfterBothPlayersAndReloadPlays() {
        // With decoder_profile 1 and the content server answering 503, the test expects exactly
        // two opens, the custom player left in the view, and the error overlay shown.
        PlayerSettings.getInstance(app).setInt("decoder_profile", 1);
        EpisodeList list = episodes(0, 102);
        ContentServer.failWith(503, "");
        PlayerActivity activity;
        try {
            activity = play(list, 0).get();
            advance(300);
        } finally {
            // Recovering in finally lets the reload below, and later tests, reach a working
            // server.
            ContentServer.recover();
        }
        View overlay = activity.findViewById(R.id.player_error_tips_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(2, MediaDecoder.opened.size());
        assertTrue(activity.getVideoView().isCustomPlayer());

        // Enter on the overlay hides it and reloads, and 300 ms later playback is running.
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, overlay.getVisibility());
        advance(300);
        assertTrue(activity.getVideoView().isPlaying());
    }

    @Test
    public void aLocalFilePlaysAndKeepsItsPosition() throws Exception {
        File file = new File(app.getFilesDir(), "film.flv");
        // The sample file is read from a path relative to the working directory and copied into
        // the app's files directory.
        Files.copy(new File("stubs/data/content/files/sample.flv").toPath(), file.toPath());
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAY_MODE", 1)
                .putExtra("TITLE", "film").putExtra("URL", file.getPath());
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        advance(300 + 6000);
        assertTrue(activity.getVideoView().isPlaying());
        assertEquals(file.getPath(), lastOpened());
        // The player's menu has nothing to offer for a local file, so none opens.
        press(activity, KeyEvent.KEYCODE_MENU);
        Intent menu = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(Robolectric.buildActivity(PlayerMenuActivity.class, menu).setup().get().isFinishing());
        // Back finishes the activity. The local record stored under the file path keeps the title
        // and a position of at least 6000 ms.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        LocalPlayRecord record = new LocalPlayRecordDao(app).getLocalPlayRecord(file.getPath());
        assertEquals("film", record.name);
        assertTrue(record.position >= 6000);
    }

    /** Opens the player's menu and picks the row with this label. */
    static PlayerMenuActivity pick(PlayerActivity activity, String label) {
        press(activity, KeyEvent.KEYCODE_MENU);
        // Peeking leaves the intent queued, so a caller can still take it with
        // getNextStartedActivityForResult and feed the menu's result back, as the caption and
        // cloud tests do.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        PlayerMenuActivity menu = Robolectric.buildActivity(PlayerMenuActivity.class, intent).setup().get();
        // The first child of the menu's content view is taken to be the list of rows, and each
        // row's item is compared with the label as a string.
        ListView rows = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(rows.getItemAtPosition(i))) {
                shadowOf(rows).performItemClick(i);
                // The menu is returned so the caller can read its result code and result intent.
                return menu;
            }
        }
        throw new AssertionError(label + " not in the menu");
    }

    /** Plays on (real time for the player's progress timer) until the caption line shows text. */
    static String captionShown(PlayerActivity activity, String unlike) throws InterruptedException {
        TextView view = (TextView) activity.findViewById(R.id.captionTextView);
        // Runs up to 60 rounds of 100 ms real time plus 100 ms of looper time, about six seconds.
        // It stops once the text is non-empty and differs from unlike; after a timeout it returns
        // whatever is shown.
        for (int i = 0; i < 60 && (view.getText().length() == 0 || view.getText().toString().equals(unlike)); i++) {
            Thread.sleep(100);
            advance(100);
        }
        return view.getText().toString();
    }

    @Test
    public void aCaptionChosenInTheMenuIsDownloadedAndShownInTimeWithItsDelay() throws Exception {
        PlayerActivity activity = play(episodes(0, 101), 0).get();
        advance(300);
        CaptionManager captions = CaptionManager.getInstance(activity);
        // Polls in real time, up to 100 times 50 ms, until the caption list has loaded, since the
        // menu row picked next comes from that list.
        for (int i = 0; i < 100 && captions.captionList == null; i++) {
            Thread.sleep(50);
        }
        pick(activity, "字幕：xingji_chs.srt");
        // The chosen caption loads in the background, so the test waits up to five seconds for
        // state SUCCESS.
        for (int i = 0; i < 100 && captions.state != CaptionManager.LoadState.SUCCESS; i++) {
            Thread.sleep(50);
        }
        assertEquals("飞船即将起飞", captionShown(activity, ""));
        // The first cue must appear while the player is between seconds 1 and 3.
        assertTrue(activity.currentSecond >= 1 && activity.currentSecond <= 3);
        // The caption list is stored, so the chosen caption is marked when the menu opens again.
        idleUntil(() -> captions.captionList.sublist[0].isSelected);
        // The row now carries the √ mark, so picking it needs the marked label.
        pick(activity, "字幕：xingji_chs.srt √");

        ShadowActivity.IntentForResult menu = shadowOf(activity).getNextStartedActivityForResult();
        // Delivering result code 1002 for the menu request makes the player open the delay dialog.
        shadowOf(activity).receiveResult(menu.intent, 1002, null);
        Dialog delay = ShadowDialog.getLatestDialog();
        View delayButton = delay.findViewById(R.id.delay);
        for (int i = 0; i < 2; i++) {
            delayButton.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            delayButton.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // Two right presses leave the label at plus three seconds.
        assertEquals("+ 3 秒", ((TextView) delayButton).getText().toString());
        delay.dismiss();
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // After the delay is set and Left seeks back, the second cue must show while the player is
        // still before second 4.
        assertEquals("目标：遥远的星海", captionShown(activity, "飞船即将起飞"));
        assertTrue(activity.currentSecond < 4);
    }

    @Test
    public void cloudPlayOffersItsQualitiesKeepsThePositionAndResumes() throws Exception {
        String userId = login();
        try {
            playFromTheCloud(userId);
        } finally {
            LoginManager.getInstance().logout();
        }
    }

    private void playFromTheCloud(String userId) throws Exception {
        // With play_profile at -1, the player opens the 720p URL of the two offered.
        PlayerSettings.getInstance(app).setInt("play_profile", -1);
        Bundle args = new Bundle();
        args.putString("video_display_title", "cloud film");
        args.putString("gcid", "ABCDEF");
        args.putString("video_url_quality_smooth_320p", "http://video-cdn.example/102/0_0_1.flv");
        args.putString("video_url_quality_high_720p", "http://video-cdn.example/102/0_0_3.flv");
        // A plain Activity hosts the launch. The intent it starts carries the referer 108 and is
        // reused below to open the player a second time.
        Activity tasks = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerLauncher.start(tasks, args);
        Intent intent = shadowOf(tasks).getNextStartedActivity();
        assertEquals("108", intent.getStringExtra("referer"));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        advance(300 + 4000);
        assertEquals("http://127.0.0.1:8080/http://video-cdn.example/102/0_0_3.flv", lastOpened());

        // Picking the smooth row and passing the menu's result code and intent back through
        // receiveResult is the path the system would take.
        PlayerMenuActivity menu = pick(activity, "清晰度：流畅");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        advance(300);
        assertEquals("http://127.0.0.1:8080/http://video-cdn.example/102/0_0_1.flv", lastOpened());
        // The switch is saved as play_profile 1, and the new stream keeps the position, at least
        // 4000 ms.
        assertEquals(1, PlayerSettings.getInstance(app).getInt("play_profile"));
        assertTrue(activity.getVideoView().getCurrentPosition() >= 4000);

        advance(1000);
        // Back saves the cloud record under the user id and the gcid ABCDEF, with a timing of at
        // least 5000 ms.
        press(activity, KeyEvent.KEYCODE_BACK);
        int saved = new LiXianRecordDao(app).findRecordByUserIdGcid(userId, "ABCDEF").movietiming;
        assertTrue(saved >= 5000);
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        advance(300);
        // Opening the same intent again resumes within 500 ms of the saved timing.
        assertTrue(Math.abs(again.getVideoView().getCurrentPosition() - saved) < 500);
    }
}

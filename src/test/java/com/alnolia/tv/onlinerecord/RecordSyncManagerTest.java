/*
 * Tests play-record syncing against the sign-in and records servers. A login pulls the user's play
 * records into the local store. Reported records push the online list past one page, and a later
 * sync must fetch all of them. A sync that fails with a server error leaves the local records in
 * place and can be run again. Both servers start before each test and the user is logged out after
 * it, so every test begins signed out.
 */
package com.alnolia.tv.onlinerecord;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordSource;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordType;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.ReportAction;
import com.alnolia.tv.user.UserTests;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.HttpStub;
import stubs.RecordsServer;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class RecordSyncManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PlayRecordDao dao = new PlayRecordDao(app);

    @Before
    public void setUp() {
        SignInServer.start();
        RecordsServer.start();
    }

    @After
    public void tearDown() {
        UserTests.logout();
    }

    @Test
    public void loginFetchesEveryPageOfTheOnlineRecords() {
        UserTests.login("alice", "alice123");
        // The login's sync is expected to have stored exactly the three records the records server
        // holds for this user; entry 0 of the ordered list is the one checked below.
        assertEquals(3, dao.getAllRecordsOrdered(true).size());
        PlayRecord newest = dao.getAllRecordsOrdered(true).get(0);
        assertEquals("星际远航", newest.movietitle);
        assertEquals("", newest.chaptername);
        // The stored timing is in milliseconds, so 1800 seconds become 1,800,000.
        assertEquals(1800 * 1000, newest.movietiming);
        assertEquals("http://images.movie.example/movie_img/p_blue210x280.jpg", newest.verbigposter);

        // 38 more reported records make 41: two pages of 40
        RecordSyncManager manager = RecordSyncManager.getInstance();
        AtomicInteger answered = new AtomicInteger();
        // Each record gets its own movieid (5001 to 5038) and a playtime one second after the
        // last, so all 38 stay separate entries with a fixed order.
        for (int i = 1; i <= 38; i++) {
            PlayRecord record = new PlayRecord();
            record.movieid = 5000 + i;
            record.movietiming = i * 1000;
            record.playtime = 1800000000000L + i * 1000;
            manager.reportRecord(app, RecordType.PLAY_RECORD, record, ReportAction.REPORT, RecordSource.ONLINE,
                    (type, response) -> answered.incrementAndGet());
        }
        // Counting the callbacks, rather than sleeping, waits until all 38 reports have been
        // answered, so the sync below sees every one of them.
        idleUntil(() -> answered.get() == 38);
        // The count taken before the sync lets the wait below tell the sync's own toast from
        // toasts shown earlier.
        int toasts = ShadowToast.shownToastCount();
        manager.syncRecords(app, RecordType.PLAY_RECORD, true);
        // the records are stored before the sync reports its end with the toast
        idleUntil(() -> dao.getAllRecordsOrdered(true).size() == 41 && ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.play_record_is_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSyncKeepsTheRecordsAndCanBeRepeated() {
        UserTests.login("alice", "alice123");
        // Every request to the records host on 8080 now gets a 500, so the sync fails; the three
        // records stored by the login must survive it.
        HttpStub.route("history.records.example", 8080, exchange -> HttpStub.send(exchange, 500, "text/plain", "down"));
        RecordSyncManager.getInstance().syncRecords(app, RecordType.PLAY_RECORD, true);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.play_record_sync_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(3, dao.getAllRecordsOrdered(true).size());

        // Starting the records server again lets the same sync succeed, and the count staying at 3
        // shows a repeated sync adds no duplicates.
        RecordsServer.start();
        RecordSyncManager.getInstance().syncRecords(app, RecordType.PLAY_RECORD, true);
        // The wait is on the success text itself, since the latest toast is still the failure
        // toast until the new sync ends.
        idleUntil(() -> app.getString(R.string.play_record_is_loaded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, dao.getAllRecordsOrdered(true).size());
    }
}

/*
 * Tests DownloadStatusPoller's snapshots for the download tile. The first episode downloads fully
 * from ContentServer. The second is redirected to an HttpStub route that stalls partway on a
 * latch, so the poller sees one finished task and one running with a nonzero speed. Once the latch
 * is released, both tasks finish and the speed falls to zero. finished is shared with
 * DownloadedVideosTest.
 */
package com.alnolia.tv.download;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alnolia.data.local.DownloadVideoInfoDao;
import com.alnolia.mediaserver.MediaServerHost;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.util.EpisodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ContentServer;
import stubs.HttpStub;

@RunWith(RobolectricTestRunner.class)
public class DownloadStatusPollerTest {

    /**
     * Counts tasks whose state is 3, which these tests treat as finished.
     */
    static int finished(ITaskManager tasks) throws Exception {
        int n = 0;
        for (TaskInfo task : tasks.getTasks()) {
            n += task.state == 3 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theTileShowsTheCountTheFinishedAndTheRunningTasksSpeedAndPoster() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ContentServer.start();
        final ITaskManager tasks = MediaServerHost.start();
        final CountDownLatch release = new CountDownLatch(1);
        // The response declares 400000 bytes but first sends 25 chunks of 8000 bytes (200000) with
        // 40 ms pauses, about one second of steady transfer. It then waits up to 20 seconds on the
        // latch before sending the remaining 200000 bytes, so the task stays running while the
        // poller is checked.
        HttpStub.route("media.download.example", 80, ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, 400000);
            for (int i = 0; i < 25; i++) {
                ex.getResponseBody().write(new byte[8000]);
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            ex.getResponseBody().write(new byte[200000]);
            ex.getResponseBody().close();
        });
        EpisodeList list = DataProxy.getInstance().getMovieEpisodes(1, 201, false);
        assertEquals(1, EpisodeUtil.startDownload(list, list.episodes[0], 3, app));
        // The first download must be finished before the second starts, so the snapshot can show
        // exactly one completed task.
        idleUntil(() -> finished(tasks) == 1);
        Episode slow = list.episodes[1];
        // The URL is changed on the profile-3 entry before startDownload, because that call reads
        // the URL to queue the task.
        slow.parts[0].getURLByProfile(3).url = "http://media.download.example/v/slow.mp4";
        assertEquals(1, EpisodeUtil.startDownload(list, slow, 3, app));

        final DownloadStatusPoller.StatusSnapshot[] shown = new DownloadStatusPoller.StatusSnapshot[1];
        DownloadStatusPoller poller = new DownloadStatusPoller(app);
        poller.startPolling(snapshot -> shown[0] = snapshot);
        // Waits until a snapshot reports a nonzero speed and both downloads have their DAO rows,
        // so the counts below are stable.
        idleUntil(() -> shown[0] != null && shown[0].speed > 0 && new DownloadVideoInfoDao(app).findAll().size() == 2);
        assertEquals(2, shown[0].taskCount);
        assertEquals(1, shown[0].completedCount);
        assertTrue(DownloadStatusPoller.formatSpeed(shown[0].speed), DownloadStatusPoller.formatSpeed(shown[0].speed).endsWith("KB/s"));
        // The poster path is only asserted after loadCache; the next snapshot then carries a path
        // containing "p_yellow".
        DownloadGroup.loadCache(app);
        idleUntil(() -> shown[0].posterPath != null && shown[0].posterPath.contains("p_yellow"));
        // Releases the stalled response, so the second task can complete.
        release.countDown();
        idleUntil(() -> shown[0].completedCount == 2 && shown[0].speed == 0);
        poller.stopPolling();
    }
}

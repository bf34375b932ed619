/*
 * One end-to-end scenario for downloaded videos. Three episodes are queued across two videos, two
 * of video 201 and one of 301, and the test waits until all three tasks are finished and have
 * rows. DownloadActivity's grid then groups them by video, and clicking a group replaces the
 * fragment in content_frame with the parts list. A saved play record turns a part's button into
 * resume, and clicking the part starts PlayerActivity with the task's file path. Menu edit and
 * delete first remove one part and then the rest of the group.
 */
package com.alnolia.tv.download;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.data.local.DownloadVideoInfoDao;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.mediaserver.MediaServerHost;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.BrowseTests;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.player.PlayerActivity;
import com.alnolia.tv.util.EpisodeUtil;
import com.cyvolio.kankan.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadedVideosTest {

    @Test
    public void downloadsAreGroupedByVideoAndAFinishedPartPlaysThroughTheMediaServer() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ContentServer.start();
        final ITaskManager tasks = MediaServerHost.start();
        EpisodeList series = DataProxy.getInstance().getMovieEpisodes(1, 201, false);
        EpisodeList show = DataProxy.getInstance().getMovieEpisodes(2, 301, false);
        EpisodeUtil.startDownload(series, series.episodes[0], 3, app);
        EpisodeUtil.startDownload(series, series.episodes[1], 3, app);
        EpisodeUtil.startDownload(show, show.episodes[0], 3, app);
        idleUntil(() -> DownloadStatusPollerTest.finished(tasks) == 3 && new DownloadVideoInfoDao(app).findAll().size() == 3);

        FragmentActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final DownloadedVideoFragment fragment = (DownloadedVideoFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // Both the adapter count and the grid's laid-out children are awaited, because the
        // progress text is read from a child view.
        idleUntil(() -> fragment.adapter.getCount() == 2 && fragment.gridView.getChildCount() == 2);
        // The adapter's order is not fixed, so the series is located by its video id.
        int seriesPosition = fragment.adapter.getItemAt(0).videoId == 201 ? 0 : 1;
        DownloadGroup group = fragment.adapter.getItemAt(seriesPosition);
        assertEquals(2, group.items.size());
        assertEquals("大宅门前", group.title);
        TextView progress = (TextView) fragment.gridView.getChildAt(seriesPosition).findViewById(R.id.tv_progress);
        // The progress label counts the group's two finished items.
        assertEquals("已下载2个", progress.getText().toString());

        // one video's downloads: each part finished, playable, resumed from its play record
        fragment.gridView.performItemClick(fragment.gridView.getChildAt(seriesPosition), seriesPosition, seriesPosition);
        MediaServerHost.idle(100);
        // The parts list now occupies the same container id, replacing the grid fragment.
        final DownloadListController parts = (DownloadListController) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        TaskInfo first = group.items.get(0).task;
        String path = MediaServerManager.taskPath(first);
        // The play record is keyed by the task's file path. Saving position 30000 of 60000 turns
        // the first row's button into "继续播放", while the second row keeps "播放".
        LocalPlayRecord record = new LocalPlayRecordDao(app).getLocalPlayRecord(path);
        record.name = "第1集";
        record.position = 30000;
        record.duration = 60000;
        new LocalPlayRecordDao(app).save(record);
        idleUntil(() -> parts.listView.getChildCount() == 2
                && "继续播放".equals(((TextView) parts.listView.getChildAt(0).findViewById(R.id.tv_play_bt_text)).getText().toString()));
        assertEquals("播放", ((TextView) parts.listView.getChildAt(1).findViewById(R.id.tv_play_bt_text)).getText().toString());
        parts.listView.performItemClick(parts.listView.getChildAt(0), 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // PLAY_MODE 1 with the plain file path as URL; the next assertion checks that the media
        // server maps files to its local address under "/.movies/".
        assertEquals(1, play.getIntExtra("PLAY_MODE", -1));
        assertEquals(path, play.getStringExtra("URL"));
        assertTrue(MediaServerManager.getInstance().toLocalUri(new File(path)).toString().startsWith("http://127.0.0.1:8080/.movies/"));

        // the parts' menu: edit, check the first part and delete it: its task, file, play record and row go
        BrowseTests.menu((KankanActivity) activity, 2);
        parts.listView.performItemClick(parts.listView.getChildAt(0), 0, 0);
        BrowseTests.menu((KankanActivity) activity, 1);
        // Three tasks drop to two, and video 201 keeps one DAO row.
        assertEquals(2, tasks.getTasks().length);
        assertEquals(1, new DownloadVideoInfoDao(app).findListBy("videoId", "201").size());
        assertNull(new LocalPlayRecordDao(app).findByPath(path));
        // The part's file, built from the task's directory under the root and its file name, is
        // gone.
        assertTrue(!new File("/" + first.dirName, first.fileName).exists());
        assertEquals(1, parts.adapter.getCount());
        // Returns to the grid fragment, whose reference from before is reused below.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // edit, check the series and delete it: its other task and rows go
        BrowseTests.menu((KankanActivity) activity, 2);
        // In edit mode the whole series is checked by its grid position, so deleting it removes
        // its remaining task and rows.
        fragment.gridView.setItemChecked(seriesPosition, true);
        BrowseTests.menu((KankanActivity) activity, 1);
        assertEquals(1, tasks.getTasks().length);
        assertTrue(new DownloadVideoInfoDao(app).findListBy("videoId", "201").isEmpty());
        // The adapter refreshes asynchronously, so the test waits for the single remaining group.
        idleUntil(() -> fragment.adapter.getCount() == 1);
    }
}

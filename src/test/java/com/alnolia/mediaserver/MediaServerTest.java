package com.alnolia.mediaserver;

import static org.junit.Assert.assertEquals;

import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.download.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import stubs.HttpStub;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    static final String URL_A = "http://media.download.example/v/a.mp4";

    /** Serves a video of the given size at URL_A. */
    static byte[] serveVideo(int size) {
        final byte[] video = new byte[size];
        new Random(size).nextBytes(video);
        HttpStub.route("media.download.example", 80, ex -> HttpStub.send(ex, 200, "video/mp4", video));
        return video;
    }


    @Test
    public void createdTaskDownloadsIntoTheVolumeAndIsServedOnLoopback() throws Exception {
        byte[] video = serveVideo(300000);
        ITaskManager tasks = MediaServerHost.start();
        String dir = StorageManager.peekInstance().getVolumes().get(0).getDownloadPath();

        assertEquals(0, tasks.createTask(URL_A, "12_0_Show", true));
        TaskInfo task = MediaServerHost.waitForState(tasks, URL_A, 3);
        assertEquals("12_0_Show.mp4", task.key);
        assertEquals(video.length, task.totalSize);
        assertEquals(video.length, task.downloadedSize);
        assertEquals(video.length, new File(dir, "12_0_Show.mp4").length());

        URL local = new URL(MediaServerManager.getInstance().toLocalUri(new File(MediaServerManager.taskPath(task))).toString());
        HttpURLConnection c = (HttpURLConnection) local.openConnection();
        c.setRequestProperty("Range", "bytes=100-");
        assertEquals(206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            byte[] got = in.readAllBytes();
            assertEquals(video.length - 100, got.length);
            assertEquals(video[100], got[0]);
            assertEquals(video[video.length - 1], got[got.length - 1]);
        }
    }
}

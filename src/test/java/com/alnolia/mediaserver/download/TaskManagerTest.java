package com.alnolia.mediaserver.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.alnolia.mediaserver.MediaServerHost;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.tv.download.DownloadTaskManager;
import com.alnolia.tv.download.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    @Test
    public void parseReadsEachTaskOfTheEngineListAndRejectsAMalformedOne() {
        TaskInfo[] tasks = TaskInfo.parse("[{\"id\":7,\"name\":\"http://h/a.mp4\",\"key\":\"12_0_A.mp4\",\"state\":1,"
                + "\"speed\":2048,\"downloadedSize\":5000000000,\"totalSize\":6000000000,\"dirName\":\"sd/kankantv\","
                + "\"fileName\":\"12_0_A.mp4\"},{\"id\":8,\"name\":\"u\",\"key\":\"k\",\"state\":3,\"speed\":0,"
                + "\"downloadedSize\":1,\"totalSize\":1,\"dirName\":\"d\",\"fileName\":\"f\"}]");
        assertEquals(2, tasks.length);
        assertEquals(7, tasks[0].id);
        assertEquals("http://h/a.mp4", tasks[0].name);
        assertEquals("12_0_A.mp4", tasks[0].key);
        assertEquals(1, tasks[0].state);
        assertEquals(2048, tasks[0].speed);
        assertEquals(5000000000L, tasks[0].downloadedSize);
        assertEquals(6000000000L, tasks[0].totalSize);
        assertEquals("/.movies/sd/kankantv/12_0_A.mp4", com.alnolia.mediaserver.MediaServerManager.taskPath(tasks[0]));
        assertEquals(3, tasks[1].state);
        assertEquals(0, TaskInfo.parse("[]").length);
        try {
            TaskInfo.parse("[{\"id\":1}]");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void createTaskAnswersTheEngineCodesThatTheScreensShow() throws Exception {
        ITaskManager tasks = MediaServerHost.start();
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        String url = "http://media.download.example/v/b.mp4";

        assertEquals(0, tasks.createTask(url, "3_0_B", false));
        assertEquals(3, tasks.createTask(url, "3_0_B", false));
        assertEquals("任务已存在", manager.getErrorMessage(3));
        assertEquals(2, tasks.getTaskByName(url).state);
        assertEquals("3_0_B.mp4", tasks.getTaskByName(url).key);
        assertEquals(TaskInfo.INVALID_ID, tasks.getTaskIdByName("http://media.download.example/none.mp4"));

        String dir = StorageManager.peekInstance().getVolumes().get(0).getDownloadPath();
        ShadowStatFs.registerStats(dir, 100, 0, 0);
        assertEquals(4, tasks.createTask("http://media.download.example/v/c.mp4", "4_0_C", true));
        assertEquals("存储空间不足", manager.getErrorMessage(4));

        DownloadEngine.shutdown();
        DownloadEngine.initialize(RuntimeEnvironment.getApplication(), null);
        assertEquals(2, tasks.createTask("http://media.download.example/v/d.mp4", "5_0_D", true));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(1, tasks.createTask("http://media.download.example/v/e.mp4", "6_0_E", true));
        assertNull(tasks.getTaskByName("http://media.download.example/v/e.mp4"));
    }
}

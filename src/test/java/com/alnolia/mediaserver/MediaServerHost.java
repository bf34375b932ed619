package com.alnolia.mediaserver;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.download.DownloadTaskManager;
import com.alnolia.tv.download.storage.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.DeviceStorage;

/**
 * The host's part for the download tests: starts the download components the way the application
 * does (unless the test application already did), restarts the engine on this test's files, mounts
 * the device's storage and connects the bound MediaServer, as the activity manager would.
 */
public final class MediaServerHost {

    private MediaServerHost() {
    }

    public static ITaskManager start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // TVKankanApplication starts the media server and the task manager itself; any other test
        // application needs them started here.
        if (!(app instanceof TVKankanApplication)) {
            MediaServerManager.start(app);
            DownloadTaskManager.init(app);
        }
        // Shutting the engine down before initializing it makes it start over on this test's files
        // instead of keeping an earlier test's state.
        DownloadEngine.shutdown();
        DownloadEngine.initialize(app, null);
        // An earlier instance would keep its old volumes; releasing it lets getInstance build one
        // that sees the storage started next.
        if (StorageManager.peekInstance() != null) {
            StorageManager.release();
        }
        StorageManager storage = StorageManager.getInstance(app);
        DeviceStorage.start();
        idle(1000);
        // Polls the storage in real time, at most 100 × 50 ms = 5 s, until a volume appears; if
        // none does, it goes on without one.
        for (int i = 0; i < 100 && storage.getVolumes().isEmpty(); i++) {
            Thread.sleep(50);
        }
        MediaServer service = Robolectric.setupService(MediaServer.class);
        IBinder binder = service.onBind(null);
        // Robolectric does not deliver the binder, so each connection whose class name starts with
        // MediaServerManager's (its own or nested classes) is connected by hand.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            if (c.getClass().getName().startsWith(MediaServerManager.class.getName())) {
                c.onServiceConnected(new ComponentName(app, MediaServer.class), binder);
            }
        }
        return MediaServerManager.getInstance().getTaskManager();
    }

    /** Lets the main looper (and the app's clock) run for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, letting the app's clock run, until the task of that name reaches the state. */
    public static TaskInfo waitForState(ITaskManager tasks, String name, int state) {
        // A one-element array lets the lambda hand the found task back out.
        TaskInfo[] task = new TaskInfo[1];
        idleUntil(() -> (task[0] = tasks.getTaskByName(name)) != null && task[0].state == state);
        return task[0];
    }
}

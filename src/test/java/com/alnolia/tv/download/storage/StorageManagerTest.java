/*
 * Checks the StorageManager that MediaServerHost.start brings up. At start it finds one internal
 * volume with free space, and its download path lies under the app's external files directory.
 * After the external storage is marked unmounted and the media broadcast is sent, its listener
 * receives a sequence of states, and the volume list ends up empty.
 */
package com.alnolia.tv.download.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alnolia.mediaserver.MediaServerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void volumesAreScannedAtStartAndAgainOnMediaEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaServerHost.start();
        StorageManager storage = StorageManager.peekInstance();
        List<StorageVolume> volumes = storage.getVolumes();
        assertEquals(1, volumes.size());
        assertEquals("内部存储", volumes.get(0).getDisplayName(app));
        assertTrue(volumes.get(0).getAvailableBytes() > 0);
        assertTrue(volumes.get(0).getDownloadPath().startsWith(app.getExternalFilesDir(null).getPath()));

        // A CopyOnWriteArrayList is used because the listener may add states from another thread
        // while the test thread reads them.
        final List<StorageManager.State> states = new CopyOnWriteArrayList<StorageManager.State>();
        storage.addListener(new StorageManager.Listener() {
            @Override
            public void onStateChanged(StorageManager.State state) {
                states.add(state);
            }
        });
        // The storage state is changed before the broadcast, so the rescan it triggers sees the
        // volume as unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        MediaServerHost.idle(100);
        // Waits up to about 5 seconds (100 × 50 ms) for four states. Only the second and fourth
        // are asserted: SCANNED, then LOADED.
        for (int i = 0; i < 100 && states.size() < 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(StorageManager.State.SCANNED, states.get(1));
        assertEquals(StorageManager.State.LOADED, states.get(3));
        assertTrue(storage.getVolumes().isEmpty());
    }
}

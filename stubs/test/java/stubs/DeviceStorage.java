package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Stand-in for the TV's storage: mounts the primary external storage, reports this machine's real
 * free space through StatFs (which Robolectric otherwise reports as 0), and broadcasts
 * MEDIA_MOUNTED as a device does when storage comes up. Robolectric resets both between tests, so
 * tests and the start example call {@link #start} after the application has started.
 */
public final class DeviceStorage {

    private DeviceStorage() {
    }

    public static void start() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // Counts are capped at Integer.MAX_VALUE blocks here; a device's StatFs reports its counts
        // as longs.
        long blocks = Math.min(Integer.MAX_VALUE, root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        long available = Math.min(blocks, root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", (int) blocks, (int) available, (int) available);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
    }
}

/*
 * Holds a process-wide singleton that tracks the storage volumes available for downloads. Its
 * constructor starts a background HandlerThread, creates a VolumeScanner and registers a receiver
 * for media mount, unmount and removal broadcasts, each of which requests a scan. On the
 * background thread the handler scans volumes, stepping state through SCANING, SCANNED, LOADING
 * and LOADED, notifies every listener at each step, and passes each volume's download path to
 * DownloadEngine. release unregisters the receiver and clears the instance, so a later getInstance
 * builds a new manager.
 */
package com.alnolia.tv.download.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageManager {
    
    public interface Listener {

        void onStateChanged(State state);
    }

    public enum State {
        INITIAL, SCANING, SCANNED, LOADING, LOADED
    }

    
    Logger logger = Logger.getLogger(StorageManager.class.getName());

    private Context context;
    private HandlerThread thread;
    private VolumeScanner volumeScanner;
    
    private Handler handler;
    private State state = State.INITIAL;
    /**
     * A copy-on-write list lets other threads add or remove listeners while the handler thread
     * iterates it during a scan.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Replaced as a whole by the handler thread after each scan; getVolumes hands out copies.
     */
    private List<StorageVolume> volumes = new ArrayList<StorageVolume>();
    private static StorageManager instance;
    
    /**
     * The context passed by the first caller is kept for the lifetime of the instance.
     */
    public static StorageManager getInstance(Context ctx) {
        if (instance == null) instance = new StorageManager(ctx);
        return instance;
    }
    
    /**
     * Returns null before getInstance or after release; VolumeScanner uses it to reach the shared
     * id counter.
     */
    public static StorageManager peekInstance() {
        return instance;
    }

    private static final int MSG_SCAN_VOLUMES = 1;

    private StorageManager(Context ctx) {
        context = ctx;
        
        // storage manager thread
        thread = new HandlerThread("KankanStorageManager");
        thread.start();
        handler = new MessageHandler(thread.getLooper());
        volumeScanner = new VolumeScanner(context);
    
        // storage device mount/umount receiver
        IntentFilter filter = new IntentFilter();
        // Media broadcasts carry a file: URI as data, so without this scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        context.registerReceiver(receiver, filter);
        logger.info("register receiver");
    }

    public void requestScan() {
        // Removing pending scan messages first collapses a burst of broadcasts into a single
        // queued scan; a scan already running is not interrupted.
        handler.removeMessages(MSG_SCAN_VOLUMES);
        handler.sendEmptyMessage(MSG_SCAN_VOLUMES);
    }

    public void addListener(Listener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
            logger.info("add listener");
        }
    }

    public void removeListener(Listener l) {
        if (listeners.contains(l)) listeners.remove(l);
    }

    /**
     * Package-private so assignVolumeIds can reach this manager's scanner and its idCounter.
     */
    VolumeScanner getScanner() {
        return volumeScanner;
    }

    /**
     * Returns a snapshot copy, so callers are unaffected when a later scan replaces the list.
     */
    public List<StorageVolume> getVolumes() {
        List<StorageVolume> volumes = new ArrayList<StorageVolume>();
        volumes.addAll(this.volumes);
        return volumes;
    }
    
    public static void release() {
        // A failed unregister is printed and ignored, and the instance is cleared anyway.
        try {
            instance.context.unregisterReceiver(instance.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        instance = null;
    }

    private final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_SCAN_VOLUMES: {
                // Runs on the handler thread, so listeners are called there and not on the main
                // thread.
                state = State.SCANING;
                
                for (Listener l : listeners) {
                    l.onStateChanged(state);
                }

                volumes = volumeScanner.scanVolumes();

                state = State.SCANNED;
                for (Listener l : listeners) {
                    l.onStateChanged(state);
                }

                state = State.LOADING;
                for (Listener l : listeners) {
                    l.onStateChanged(state);
                }

                // Passes each volume's path to the engine in scan order, the primary volume first.
                for (StorageVolume vol : volumes) {
                    DownloadEngine.setDownloadPath(vol.getDownloadPath());
                }

                state = State.LOADED;
                for (Listener l : listeners) {
                    l.onStateChanged(state);
                }
            }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Every listed action, including those with empty branches, ends in a rescan; only bad removal
     * and removal also show a toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                AppUtils.showToast(context, "SD卡被拔出！", Toast.LENGTH_SHORT);
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {

            } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                AppUtils.showToast(context, "SD卡已移除！", Toast.LENGTH_SHORT);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {

            } else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {

            }

            requestScan();
        }
    };
}

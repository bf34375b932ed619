/*
 * Android service that hosts a native HTTP server and exposes it through IMediaServer. onCreate
 * initializes the native side with port 8080 and the external storage directory as web root,
 * registers a mount receiver, and starts a thread that calls the native run. onDestroy unregisters
 * the receiver and calls fini.
 */
package com.alnolia.mediaserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

public class MediaServer extends Service {

    private final IMediaServer.Stub binder = new IMediaServer.Stub() {
        // Created once together with the binder, so every client of this service instance sees the
        // same TaskManager.
        private ITaskManager taskManager = new TaskManager();
        
		@Override
		public final ITaskManager getTaskManager() {
			return taskManager;
		}
		
		@Override
		public final int getHttpPort() {
			// Returns whatever port the native side reports, not the 8080 passed to init.
			return MediaServer.getHttpListenPort();
		}
    };
    
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadEngine.updateDownloadPath(context);
		}
	};
	
	private static final Runnable serverTask = new Runnable() {
		@Override
		public final void run() {
			MediaServer.run();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		final int port = 8080;
		String webRoot = Environment.getExternalStorageDirectory().getPath();
		init(port, webRoot);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media-mounted broadcasts carry a file: data URI, and a filter without a data scheme does
		// not match intents that have data.
		filter.addDataScheme("file");
		registerReceiver(receiver, filter);
		
		new Thread(serverTask).start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(receiver);
		
		fini();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	private static native int getHttpListenPort();
	
	private static native int init(int nPort, String webRoot);
	
	private static native void fini();
	
	private static native void run();
}

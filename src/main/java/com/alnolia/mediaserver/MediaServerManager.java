/*
 * Client-side singleton that binds to MediaServer and makes IMediaServer calls through its binder.
 * start creates the instance and binds with BIND_AUTO_CREATE. onServiceConnected stores the
 * interface and notifies listeners; onServiceDisconnected clears it and notifies them again. While
 * service is null, getTaskManager returns null, and toLocalUri returns null because the port reads
 * as 0.
 */
package com.alnolia.mediaserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.alnolia.tv.util.Logger;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

public class MediaServerManager {

	public interface Listener {
		
		public void onConnected();
		
		public void onDisconnected();
		
	}
	
	private static final Logger logger = Logger.getLogger(MediaServerManager.class); 
	
	private static MediaServerManager instance;
	
	public static void start(Context context) {
		// start should be called only once. The assert enforces this only when assertions are
		// enabled.
		assert(instance == null);
		
		logger.debug("init.");
		instance = new MediaServerManager(context);
	}
	
	public static void stop() {
		if (instance != null) {
			logger.debug("fini.");
			
			instance.close();
		}
	}
	
	public static MediaServerManager getInstance() {
		return instance;
	}
	
	private Context context;
	/**
	 * Listeners hear only connect and disconnect events, so a listener added after the connection
	 * already exists never gets onConnected.
	 */
	private HashSet<Listener> listeners;
	private IMediaServer service;
	
	private MediaServerManager(Context context) {
		this.context = context;
		listeners = new HashSet<Listener>();
		
		// connect the media server.
		this.context.bindService(new Intent(this.context, MediaServer.class), connection, Context.BIND_AUTO_CREATE);
	}
	
	private void close() {
		// Only checked when assertions are enabled; listeners still registered are not told about
		// this disconnect, because unbinding does not trigger onServiceDisconnected.
		assert(listeners.isEmpty());
		
		logger.debug("close.");
		
		service = null;
		
		context.unbindService(connection);
	}
	
	public final void addListener(Listener listener) {
		assert(!listeners.contains(listener));
		listeners.add(listener);
	}
	
	public final void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	public final ITaskManager getTaskManager() {
		ITaskManager manager = null;
		if (service != null) {
			try {
				manager = service.getTaskManager();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return manager;
	}
	
	private int getHttpPort() {
		int port = 0;
		if (service != null) {
			try {
				port = service.getHttpPort();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return port;
	}
	
	public final Uri toLocalUri(String path) {
		Uri uri = null;
		
		int port = getHttpPort();
		if (port != 0) {
			if (!path.startsWith("/")) {
				path = String.format(Locale.US, "/%s", path);
			}
			uri = Uri.parse(String.format(Locale.US, "http://127.0.0.1:%d%s", port, path));
		}
		
		return uri;
	}
	
	public final Uri toLocalUri(File file) {
		// Uri.encode keeps slashes, so /sdcard/My Movie.mp4 becomes /sdcard/My%20Movie.mp4 before
		// the URI is built.
		return toLocalUri(Uri.encode(file.getAbsolutePath(), "/"));
	}
	
	public static String taskPath(TaskInfo info) {
		// For dirName abc and fileName 1.ts this gives /.movies/abc/1.ts.
		return "/.movies/" + info.dirName + "/" + info.fileName;
	}

	private final ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			logger.debug("service disconnected.");
			
			service = null;
			
			for (Listener listener : listeners) {
				listener.onDisconnected();
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			logger.debug("service connected.");
			
			// The parameter shadows the field, hence the qualified assignment; in the same process
			// asInterface returns the Stub itself.
			MediaServerManager.this.service = IMediaServer.Stub.asInterface(service);
			
			for (Listener listener : listeners) {
				listener.onConnected();
			}
		}
	};
}

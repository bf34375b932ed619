/*
 * Process-wide wrapper around the media server's download task service. init creates the single
 * instance and registers a listener that stores the task service binder on connect and clears it
 * on disconnect. While no binder is held, task calls do nothing, getTasks returns null and
 * startTask returns -1. close saves each task's state to preferences when statusDirty is set, then
 * unregisters the listener and drops the instance, so getInstance returns null until init runs
 * again.
 */
package com.alnolia.tv.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.alnolia.tv.util.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.cyvolio.kankan.tv.R;

public class DownloadTaskManager {

    /**
     * Set by each start, pause or cancel call that reaches the service. It starts true, so the
     * first close writes states, and nothing in this class sets it back to false.
     */
    public static boolean statusDirty = true;

    public static void init(Context context) {
        // Java assertions run only when enabled; otherwise a second init silently replaces the
        // instance.
        assert instance == null;
        instance = new DownloadTaskManager(context);
    }

    public static void close() {
        DownloadTaskManager taskManager = getInstance();
        if (statusDirty) {
            TaskInfo[] tasks = taskManager.getTasks();
            // getTasks returns null when no service is connected, and then nothing is saved.
            if (tasks != null) {
                SharedPreferences.Editor editor = taskManager.context.getSharedPreferences(
                        "download_task_status", Context.MODE_PRIVATE).edit();
                // The preferences are cleared before writing so that tasks no longer present lose
                // their entries. Keys are task ids as decimal strings, and values are the state
                // codes.
                editor.clear();
                for (TaskInfo taskInfo : tasks) {
                    editor.putInt(Long.toString(taskInfo.id), taskInfo.state);
                }
                editor.commit();
            }
        }
        
        taskManager.close0();
    }

    private void close0() {
        LOG.debug("close.");
        mediaServer.removeListener(serviceCallback);
        // Clearing the instance makes getInstance return null, so later callers such as a new
        // poller get no manager.
        instance = null;
    }

    private static DownloadTaskManager instance = null;
    private static final Logger LOG = Logger.getLogger(DownloadTaskManager.class);

    private DownloadTaskManager(Context context) {
        LOG.debug("construction.");
        this.context = context;
        // 连接下载服务
        mediaServer = MediaServerManager.getInstance();
        mediaServer.addListener(serviceCallback);
    }

    public static DownloadTaskManager getInstance() {
        return instance;
    }

    private final MediaServerManager.Listener serviceCallback = new MediaServerManager.Listener() {
        @Override
        public void onConnected() {
            // 绑定下载服务成功
            service = mediaServer.getTaskManager();
        }

        @Override
        public void onDisconnected() {
            // 绑定下载服务失败
            service = null;
        }
    };
    /**
     * 下载服务Binder
     */
    private ITaskManager service;

    /**
     * 远程服务
     */
    private MediaServerManager mediaServer;

    /**
     * 开始下载视频
     */
    public final int startTask(long taskId) {
        int errorCode = -1;
        try {
            if (service != null) {
                errorCode = service.startTask(taskId);
                // statusDirty is set even when the service returns an error code.
                statusDirty = true;
                if (errorCode != 0) {
                    LOG.warn("startDownloadTask, errorcode:" + errorCode + ", taskId:" + taskId);
                }
            }
        } catch (RemoteException e) {
            LOG.error(e);
        }
        return errorCode;
    }

    public final void pauseTask(long taskId) {
        try {
            if (service != null){
                service.stopTask(taskId);
                statusDirty = true;
            }
        } catch (RemoteException e) {
            LOG.error(e);
        }
    }

    public final void cancelTask(long taskId) {
        try {
            if (service != null){
                service.destroyTask(taskId, true);
                statusDirty = true;
            }
        } catch (RemoteException e) {
            LOG.error(e);
        }
    }

    private Context context;

    public final String getTaskPath(TaskInfo taskInfo) {
        return MediaServerManager.taskPath(taskInfo);
    }

    public final TaskInfo[] getTasks() {
        TaskInfo[] taskInfos = null;
        try {
            if (service != null) {
                // Both RemoteException and any other exception are logged and turned into a null
                // result.
                taskInfos = service.getTasks();
            }
        } catch (RemoteException e) {
            LOG.error(e);
        } catch (Exception e) {
            LOG.error(e);
        }
        return taskInfos;
    }

	public final String getErrorMessage(int error) {
		int errorMessage = R.string.error_string_redownload;
		// Codes 0 to 4 have their own messages. Any other code, including the -1 that startTask
		// returns without a service, gets the redownload message.
		switch (error) {
		case 0:
			errorMessage = R.string.error_string_success;
			break;
		case 1:
			errorMessage = R.string.error_string_no_sdcard;
			break;
		case 2:
			errorMessage = R.string.error_string_invalid_path;
			break;
		case 3:
			errorMessage = R.string.error_string_task_already_exist;
			break;
		case 4:
			errorMessage = R.string.error_string_space_not_enough;
			break;
		default:
			break;
		}
		return context.getString(errorMessage);
	}
}

/*
 * Serves the task-manager Binder interface by passing task commands to native engine methods and
 * answering lookups from a cached, parsed copy of the engine's task list. stopTask and destroyTask
 * always clear the cache, createTask and startTask clear it only when they return 0, and
 * addServerResource leaves it alone. Each lookup first calls refreshTasks, which reloads the list
 * through native_getTasks when the cache was cleared or is at least one second old. The lookups
 * and the cache methods synchronize on this object.
 */
package com.alnolia.mediaserver.download;

import android.net.Uri;
import android.os.Environment;

import com.alnolia.tv.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class TaskManager extends ITaskManager.Stub {

    private static final Logger logger = Logger.getLogger(TaskManager.class);

    public TaskManager() {
        logger.debug("construction.");
        tasks = null;
        tasksById = new HashMap<Long, TaskInfo>();
        tasksByName = new HashMap<String, TaskInfo>();
        lastRefreshTime = -1L;
    }

    @Override
    public final int createTask(String url, String name, boolean startNow) {
        logger.verbose("create task. url={} name={} start={}", url, name, startNow);
        // Stays 1 when external storage is not mounted, so the caller gets a non-zero result and
        // the engine is never called.
        int result = 1;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String ext = "";
            Uri uri = Uri.parse(url);
            String path = (uri.getPath() != null) ? uri.getPath() : "";
            int pos = path.lastIndexOf(".");
            if (pos > path.lastIndexOf("/")) {
                ext = path.substring(pos + 1);
            }
            result = native_createTask(url, ext.isEmpty() ? name : name + "." + ext, startNow);
            if (result == 0) {
                clearCache();
            } else {
                logger.info("create task failed. err={}", result);
            }
        } else {
            logger.info("external storage have not mounted. state={}", Environment.getExternalStorageState());
        }
        return result;
    }

    @Override
    public final int startTask(long id) {
        int result = native_startTask(id);
        if (result == 0) {
            clearCache();
        }
        return result;
    }

    @Override
    public final void stopTask(long id) {
        native_stopTask(id);
        clearCache();
    }

    @Override
    public final void destroyTask(long id, boolean deleteFile) {
        native_destroyTask(id, deleteFile);
        clearCache();
    }

    @Override
    public final void addServerResource(long id, String url) {
        native_addServerResource(id, url);
    }

    @Override
    public final synchronized TaskInfo getTaskById(long id) {
        refreshTasks();
        return tasksById.get(id);
    }

    @Override
    public final synchronized TaskInfo getTaskByName(String name) {
        refreshTasks();
        return tasksByName.get(name);
    }

    @Override
    public final synchronized TaskInfo[] getTasks() {
        refreshTasks();
        // Returns null when the engine supplied no list. Otherwise it returns the cached array
        // itself, the same array for every caller until the cache is cleared.
        return tasks;
    }

    @Override
    public final synchronized long getTaskIdByName(String name) {
        refreshTasks();
        // After a successful refresh above, the nested getTaskByName call's own refresh returns at
        // once because less than a second has passed. An unknown name yields INVALID_ID.
        TaskInfo task = getTaskByName(name);
        return (task != null) ? task.id : TaskInfo.INVALID_ID;
    }

    private native int native_createTask(String url, String name, boolean startNow);
    private native int native_startTask(long id);
    private native void native_stopTask(long id);
    private native void native_destroyTask(long id, boolean deleteFile);
    private native void native_addServerResource(long id, String url);
    private native String native_getTasks();

    private synchronized void clearCache() {
        tasks = null;
        tasksById.clear();
        tasksByName.clear();
        // Setting -1 makes the next refreshTasks reload whatever the clock says.
        lastRefreshTime = -1L;
    }

    // Reloads the task list from the engine at most once per second.
    private synchronized void refreshTasks() {
        long now = System.currentTimeMillis();
        // Example: after a reload at now=4500, a call at 5200 sees 700 < 1000 and keeps the cache.
        // After clearCache, now - (-1) exceeds 1000 for any current clock, so the list is
        // reloaded.
        if (now - lastRefreshTime < 1000L) {
            return;
        }
        clearCache();
        String result = native_getTasks();
        // On null the cache stays empty and lastRefreshTime stays -1. Lookups then return null or
        // INVALID_ID, and the next lookup asks the engine again.
        if (result == null) {
            return;
        }
        tasks = TaskInfo.parse(result);
        for (TaskInfo task : tasks) {
            tasksById.put(task.id, task);
            // If two tasks share a name, the later one in the parsed array replaces the earlier
            // one in tasksByName.
            tasksByName.put(task.name, task);
        }
        lastRefreshTime = now;
    }

    private TaskInfo[] tasks;
    private Map<Long,TaskInfo> tasksById;
    private Map<String,TaskInfo> tasksByName;
    private long lastRefreshTime;
}

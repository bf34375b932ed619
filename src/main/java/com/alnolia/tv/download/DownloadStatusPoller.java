/*
 * Polls the task manager once a second on a Handler bound to the creating thread. Each poll
 * reduces the task list to a snapshot of task count, completed count, speed and poster path, and
 * hands it to the listener only when a field changed since the last delivery. startPolling posts
 * the first poll at once, and stopPolling removes pending polls and forgets the last snapshot. A
 * poll that runs with no listener does not reschedule itself.
 */
package com.alnolia.tv.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.util.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 下载任务状态查询
 */
public class DownloadStatusPoller {
    Logger log = Logger.getLogger(DownloadStatusPoller.class.getName());
    private Context context;
    private StatusSnapshot lastSnapshot;
    private StatusListener listener;
	private DownloadTaskManager taskManager;

    public DownloadStatusPoller(Context context) {
        this.context = context;
        // The singleton is read once here, so DownloadTaskManager.init must already have run;
        // before init, getInstance returns null.
        this.taskManager = DownloadTaskManager.getInstance();
    }
    
    public final class StatusSnapshot {
        public int completedCount;
        public int taskCount;
        public String posterPath;
        public int speed;

        @Override
        public final String toString() {
            return "completedCount:" + completedCount + " taskCount:" + taskCount + " speed:"
                    + speed + " poster" + posterPath;
        }
    }

    public interface StatusListener {
        void onStatusChanged(StatusSnapshot snapshot);
    }

    public final void startPolling(StatusListener l) {
        listener = l;
        // Removing pending messages first keeps a single poll chain even if startPolling is called
        // twice in a row.
        pollHandler.removeMessages(1);
        pollHandler.sendEmptyMessage(1);
    }

    public final void stopPolling() {
        pollHandler.removeMessages(1);
        // Clearing the last snapshot makes the first poll after the next start deliver
        // unconditionally.
        lastSnapshot = null;

        if (listener != null) {
            listener = null;
        }
    }
    
    private Handler pollHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                StatusSnapshot snapshot = new StatusSnapshot();
                boolean modified = false;

                TaskInfo[] tasks = taskManager.getTasks();
                if (tasks != null && tasks.length > 0) {
                    List<TaskInfo> taskList = Arrays.asList(tasks);

                    snapshot.taskCount = taskList.size();

                    // The running task defaults to the last task, and the loop replaces it with
                    // each state-1 task, so the last running task in list order wins and supplies
                    // the speed. Example: states [1,3,1] give completedCount 1 and the speed of
                    // the third task.
                    TaskInfo lastRunningTask = taskList.get(taskList.size() - 1);
                    for (TaskInfo task : taskList) {
                        switch (task.state) {
                        case 1:
                            snapshot.speed = task.speed;
                            lastRunningTask = task;
                            break;
                        case 3:
                            snapshot.completedCount++;
                            break;
                        }
                    }

                    // The poster path comes from the group that holds the chosen task's video.
                    int videoId = DownloadGroup.getVideoIdForTask(context, lastRunningTask);
                    DownloadGroup runningTaskGroup = DownloadGroup.findGroup(context, taskList,
                            videoId);
                    // A task whose video info is not saved yet (it is saved after the detail
                    // fetch that follows createTask) has no group, and so no poster yet.
                    snapshot.posterPath = runningTaskGroup == null ? null : runningTaskGroup.posterUrl;
                } else {
                    snapshot.taskCount = 0;
                    snapshot.completedCount = 0;
                    snapshot.posterPath = null;
                    snapshot.speed = 0;
                }

                if (listener != null) {
                    // Changes are compared field by field; TextUtils.equals treats two null poster
                    // paths as equal.
                    if (lastSnapshot == null
                            || snapshot.completedCount != lastSnapshot.completedCount
                            || snapshot.taskCount != lastSnapshot.taskCount
                            || snapshot.speed != lastSnapshot.speed
                            || !TextUtils.equals(snapshot.posterPath, lastSnapshot.posterPath)) {
                        modified = true;
                    }

                    if (modified) {
                        lastSnapshot = snapshot;
                        listener.onStatusChanged(lastSnapshot);
                    }

                    // 仅在有监听者时继续轮询
                    pollHandler.removeMessages(1);
                    pollHandler.sendEmptyMessageDelayed(1, 1000);
                }
                break;
            }
        }
    };

    /**
     * Input is in bytes per second. For example 3,145,728 gives "3.00MB/s". Division is by whole
     * numbers, so fractions are lost before formatting; below 1024 the speed is shown in bytes,
     * e.g. "500.00B/s".
     */
    public static String formatSpeed(long speed) {
        long downloadSpeed = speed;
        float perDiv = downloadSpeed;
        String unit = "B";
        if (downloadSpeed >= 1024) {
            unit = "KB";
            long div = downloadSpeed / 1024;
            perDiv = div;

            if (div >= 1024) {
                unit = "MB";
                div = div / 1024;
                perDiv = div;
                
                // The GB step compares megabytes against 1000 but divides by 1024. For example,
                // 1000 MB/s prints as "0.98GB/s".
                if (div >= 1000) {
                    unit = "GB";
                    perDiv /= 1024.0f;
                }
            }
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%.2f", Float.valueOf(perDiv)) + unit + "/s";
    }
}

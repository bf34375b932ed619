package com.alnolia.mediaserver.download;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download task as the engine reports it. The engine's task list is a JSON array with one
 * object per task, keyed by the field names below; parse reads it.
 */
public class TaskInfo implements Parcelable {

    /**
     * Engine task ids start at 1, so 0 means no task.
     */
    public static final long INVALID_ID = 0L;

    /**
     * INVALID_ID (0) means no task.
     */
    public long id;
    /** The name a task is looked up by: the URL it downloads. */
    public String name;
    /** The name the task was created with: "partId_episodeIndex_title part.ext". */
    public String key;
    /** 0 waiting, 1 running, 2 paused, 3 finished, 4 failed. */
    public int state;
    /** Bytes per second. */
    public int speed;
    public long downloadedSize;
    public long totalSize;
    public String dirName;
    public String fileName;

    /**
     * Every key is required. A missing key or a wrong type throws IllegalArgumentException, and
     * the message carries the whole list. "[]" gives a zero-length array.
     */
    public static TaskInfo[] parse(String list) {
        try {
            JSONArray array = new JSONArray(list);
            TaskInfo[] tasks = new TaskInfo[array.length()];
            for (int i = 0; i < tasks.length; i++) {
                JSONObject o = array.getJSONObject(i);
                TaskInfo task = new TaskInfo();
                task.id = o.getLong("id");
                task.name = o.getString("name");
                task.key = o.getString("key");
                task.state = o.getInt("state");
                task.speed = o.getInt("speed");
                task.downloadedSize = o.getLong("downloadedSize");
                task.totalSize = o.getLong("totalSize");
                task.dirName = o.getString("dirName");
                task.fileName = o.getString("fileName");
                tasks[i] = task;
            }
            return tasks;
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad task list: " + list, e);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel field for field; a mismatch shifts every
        // later value.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(key);
        dest.writeInt(state);
        dest.writeInt(speed);
        dest.writeLong(downloadedSize);
        dest.writeLong(totalSize);
        dest.writeString(dirName);
        dest.writeString(fileName);
    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            TaskInfo task = new TaskInfo();
            task.id = in.readLong();
            task.name = in.readString();
            task.key = in.readString();
            task.state = in.readInt();
            task.speed = in.readInt();
            task.downloadedSize = in.readLong();
            task.totalSize = in.readLong();
            task.dirName = in.readString();
            task.fileName = in.readString();
            return task;
        }

        @Override
        public TaskInfo[] newArray(int size) {
            // Entries start null; the Parcel fills them.
            return new TaskInfo[size];
        }
    };
}

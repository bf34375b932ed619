package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of com.alnolia.mediaserver.download.TaskManager
 * (libmediaserver_jni): they reach the Java engine in {@link Engine}.
 */
@Implements(className = "com.alnolia.mediaserver.download.TaskManager")
public class ShadowTaskManager {

    @Implementation
    protected int native_createTask(String url, String name, boolean startNow) {
        return Engine.createTask(url, name, startNow);
    }

    @Implementation
    protected int native_startTask(long id) {
        return Engine.startTask(id);
    }

    @Implementation
    protected void native_stopTask(long id) {
        Engine.stopTask(id);
    }

    @Implementation
    protected void native_destroyTask(long id, boolean deleteFile) {
        Engine.destroyTask(id, deleteFile);
    }

    @Implementation
    protected void native_addServerResource(long id, String url) {
        Engine.addServerResource(id, url);
    }

    @Implementation
    protected String native_getTasks() {
        return Engine.getTasks();
    }
}

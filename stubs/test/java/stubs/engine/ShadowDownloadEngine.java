package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of com.alnolia.mediaserver.downloadengine.DownloadEngine
 * (libdownloadengine): they run the Java engine in {@link Engine}.
 */
@Implements(className = "com.alnolia.mediaserver.downloadengine.DownloadEngine")
public class ShadowDownloadEngine {

    @Implementation
    protected static int init(String confPath) {
        return Engine.init(confPath);
    }

    @Implementation
    protected static void fini() {
        Engine.fini();
    }

    @Implementation
    protected static int setDownloadPath(String downloadPath) {
        return Engine.setDownloadPath(downloadPath);
    }
}

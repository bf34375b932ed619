/*
 * Loads the native download engine and starts it with a configuration directory under the app's
 * files directory, tracking process-wide state in static flags. initialize loads the libraries
 * once per process. It then moves an older "Thunder" directory into place as "etm" when only the
 * old one exists, makes sure "etm" is a directory, and passes that path to the native init.
 * shutdown clears the initialized flag and calls fini. All public entry points synchronize on the
 * class.
 */
package com.alnolia.mediaserver.downloadengine;

import android.content.Context;

import com.alnolia.tv.util.Logger;

import java.io.File;

public final class DownloadEngine {

    private static final Logger logger = Logger.getLogger(DownloadEngine.class);

    public static synchronized int initialize(Context context, String libPath) {
        // Calls made after a successful init return 0 without touching libraries or directories.
        if (initialized) {
            return 0;
        }
        if (!engineLoaded) {
            if (libPath != null) {
                logger.debug("load download engine library from {}.", libPath);
                System.load(libPath);
            } else {
                System.loadLibrary("downloadengine");
            }
            // The JNI library is always loaded after the engine library, whichever way that one
            // was found. engineLoaded stays true across shutdown, so a later initialize only runs
            // init again.
            System.loadLibrary("mediaserver_jni");
            engineLoaded = true;
        }

        File filesDir = context.getFilesDir();
        filesDir.mkdirs();

        // Move an older "Thunder" data directory into the "etm" location if one exists.
        File etmDir = new File(filesDir.getPath() + File.separator + "etm");
        if (!etmDir.exists()) {
            // The old directory is looked for beside the files directory, in its parent, while
            // "etm" lives inside the files directory.
            File thunderDir = new File(filesDir.getParent() + File.separator + "Thunder");
            if (thunderDir.exists()) {
                if (thunderDir.renameTo(etmDir)) {
                    logger.info("upgrade success.");
                } else {
                    logger.info("upgrade failed.");
                }
            }
        }

        // mkdirs returns false when the directory already exists, so -1 is returned only when no
        // directory is left at that path.
        if (!etmDir.mkdirs() && !etmDir.isDirectory()) {
            return -1;
        }

        int result = init(etmDir.getAbsolutePath());
        if (result == 0) {
            initialized = true;
            pathPending = false;
        }
        return result;
    }

    public static synchronized void shutdown() {
        initialized = false;
        fini();
    }

    public static synchronized void updateDownloadPath(Context context) {
        assert(initialized);

        if (!pathPending) {
            return;
        }

        // getExternalFilesDir returns null when external storage is unavailable; the download path
        // is then left unchanged.
        File dir = context.getExternalFilesDir("downloads");
        if (dir == null) {
            logger.warn("invalid external files dir.");
            return;
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return;
        }
        setDownloadPath(dir.getAbsolutePath());
    }

    public static native int setDownloadPath(String downloadPath);

    private native static int init(String confPath);
    private native static void fini();

    private static boolean engineLoaded = false;
    private static boolean initialized = false;
    private static boolean pathPending = false;
}

/*
 * Forwards crashes counted in a file to the analytics agent. A singleton tied to one context fixes
 * the file's folder under the app files dir. reportCrashes reads the count from the file's first
 * line and sends one DownloadEngineCrash event per crash. It then removes the file so the same
 * crashes are not sent twice.
 */
package com.alnolia.tv.stat;

import android.content.Context;
import android.text.TextUtils;

import com.milevio.agent.Analytics;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class CrashReportManager {
    private static final Logger LOG = Logger
            .getLogger(CrashReportManager.class);
    private static CrashReportManager instance;

    private Context context;
    private String directory;

    private CrashReportManager(Context context) {
        this.context = context;

        directory = new StringBuilder(this.context.getFilesDir()
                .getPath()).append(File.separator).append("etm")
                .append(File.separator).toString();
    }

    /**
     * A call with a context that is not equal to the held one replaces the instance, so the
     * manager always uses the context most recently passed.
     */
    public static CrashReportManager getInstance(Context context) {
        if (instance == null)
            instance = new CrashReportManager(context);
        else if (!instance.context.equals(context))
            instance = new CrashReportManager(context);

        return instance;
    }

    public final void reportCrashes() {
        File file = new File(directory, "crash");
        // Without a network the file stays in place and a later call reports it.
        if (file.exists() && NetworkUtils.isNetworkAvailable(context)) {
            int crashNum = readCrashCount(file);
            LOG.info("crashNum={}", crashNum);
            for (int i = 0; i < crashNum; i++) {
                Analytics.onEvent(context, "DownloadEngineCrash");
            }
            file.delete();

        }
    }

    // The crash file holds the number of crashes on its first line.
    private static int readCrashCount(File file) {
        int result = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            // An empty or missing first line leaves 0, and "3" gives 3. "3 " or "x" throws
            // NumberFormatException and also yields 0, yet the file is still deleted.
            if (!TextUtils.isEmpty(line))
                result = Integer.valueOf(line);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return result;
    }

}

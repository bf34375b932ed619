package com.alnolia.tv.user;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnolia.tv.user.login.LoginManager;


import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

/** Helpers of the account tests: a login, the menu, the records on the stand-in. */
public final class UserTests {

    private UserTests() {
    }

    public static void login(String name, String password) {
        loginBy(() -> LoginManager.getInstance().login(name, password, false));
    }

    /**
     * Runs a login; after a success, waits until both kinds of records are synced (a sync left
     * running would answer into the next test).
     */
    public static void loginBy(Runnable login) {
        // the app start's clearing of the online records first
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both running and queued tasks count here, so a clearing still waiting cannot run after
        // the login's sync.
        idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        login.run();
        // The sync flags are set only once the login has ended, so the test waits for the login
        // first.
        idleUntil(() -> !LoginManager.getInstance().isLoggingIn());
        idleUntil(() -> {
            try {
                // The field "syncing" holds one flag for each kind of record; a rename breaks this
                // lookup at run time.
                Field field = RecordSyncManager.class.getDeclaredField("syncing");
                field.setAccessible(true);
                boolean[] syncing = (boolean[]) field.get(RecordSyncManager.getInstance());
                return !syncing[0] && !syncing[1];
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Opens the activity's menu (the MENU key) and clicks the item {@code id}. */
    public static void menu(Activity activity, int id) {
        // The MENU key is sent straight to the activity, and the menu it opens is the latest popup
        // window.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        // Work posted by the click runs before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number of alice's records that the records stand-in keeps on {@code port}. */
    public static int serverCount(int port) {
        try {
            // The userid is alice's, and a page size of 100 counts all of her records as long as
            // she has no more than 100.
            URL url = new URL("http://history.records.example:" + port + "/page?userid=10001&pagesize=100&pageindex=0");
            try (InputStream in = url.openStream()) {
                JsonObject page = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                return page.getAsJsonArray("records").size();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sign-in SDK lives as long as the process, which the test host keeps: log out after a test. */
    public static void logout() {
        // This does nothing when no one is logged in, so tests can call it unconditionally after
        // each run.
        if (LoginManager.getInstance().isLoggedIn()) {
            LoginManager.getInstance().logout();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

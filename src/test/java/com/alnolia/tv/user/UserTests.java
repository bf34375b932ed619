package com.alnolia.tv.user;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alnolia.tv.user.login.LoginManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Helpers of the account tests: the main looper run until a condition holds, a login. */
public final class UserTests {

    private UserTests() {
    }

    /** Runs the main looper (and lets the worker threads work) until {@code done} holds, 30 s at most. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Logs in; after a success, waits until both kinds of records are synced. */
    public static void login(String name, String password) {
        LoginManager manager = LoginManager.getInstance();
        Set<String> loaded = ConcurrentHashMap.newKeySet();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (LoginManager.getInstance().isLoggedIn()) {
                    loaded.add(intent.getAction());
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.alnolia.tv.playrecord.loaded");
        filter.addAction("com.alnolia.tv.favorite.loaded");
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(receiver, filter);
        manager.login(name, password, false);
        idleUntil(() -> !manager.isLoggingIn());
        if (manager.isLoggedIn()) {
            idleUntil(() -> loaded.size() == 2);
        }
        app.unregisterReceiver(receiver);
    }

    /** The sign-in SDK lives as long as the process, which the test host keeps: log out after a test. */
    public static void logout() {
        if (LoginManager.getInstance().isLoggedIn()) {
            LoginManager.getInstance().logout();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

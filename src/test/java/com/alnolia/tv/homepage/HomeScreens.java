package com.alnolia.tv.homepage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.homepage.apps.AppListManagerTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;

import stubs.ContentServer;

/** What the home screens' tests share: a fresh start and the remote's keys. */
final class HomeScreens {

    /** The content stand-in up, a TV out of touch mode, and no data loaded yet, as in a new process. */
    static void newProcess() throws Exception {
        ContentServer.start();
        // Recovering right after starting clears any failure left set by an earlier test.
        ContentServer.recover();
        // Out of touch mode, keys move the focus as they do on a TV.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // a TV has other apps installed, which the apps tab lists
        AppListManagerTest.install(RuntimeEnvironment.getApplication(), "org.example.music", "音乐", 1000L, false);
        // Clears the DataProxy singleton, so data loaded by an earlier test is not reused.
        Field instance = DataProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A key from the remote, given to the activity's window. */
    static void press(Activity activity, int keyCode) {
        View root = activity.getWindow().getDecorView();
        // Both down and up are sent, so handlers that act on either one see the key.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** An arrow key the focused view leaves unused: the window moves the focus as Android's input does. */
    static void move(Activity activity, int direction) {
        View root = activity.getWindow().getDecorView();
        View focused = root.findFocus();
        View next = focused.focusSearch(direction);
        // Hands the move to the window when the search finds nothing, finds the focused view
        // itself, or the target refuses focus. That is how an edge tile reaches the next tab.
        if (next == null || next == focused || !next.requestFocus(direction)) {
            root.dispatchUnhandledMove(focused, direction);
        }
        idle();
    }

    static View focused(Activity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    /** The class name of the next activity the app started, or null. */
    static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private HomeScreens() {
    }
}

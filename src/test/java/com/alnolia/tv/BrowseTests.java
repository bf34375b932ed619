package com.alnolia.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.alnolia.tv.homepage.MainActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers the tests share: the main looper run until a condition holds, the main screen on a tab, keys. */
public final class BrowseTests {

    private BrowseTests() {
    }

    /**
     * Runs the main looper, its clock following real time, until {@code done} holds (30 s at most):
     * the app's background work runs on other threads in real time and posts its results there.
     */
    public static void idleUntil(Callable<Boolean> done) {
        // Each round advances the looper's clock by exactly the real time elapsed since the last
        // round.
        long start = System.nanoTime(), last = start;
        try {
            while (true) {
                long now = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                last = now;
                if (done.call()) {
                    return;
                }
                // 30 s in nanoseconds. This is checked after the condition, so a condition that
                // holds at the deadline still passes.
                assertTrue("timed out", now - start < 30_000_000_000L);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Only checked exceptions from call() and sleep() land here; the timeout's
            // AssertionError is an Error and passes through unwrapped.
            throw new IllegalStateException(e);
        }
    }

    /** The main screen with the navigation bar on tab {@code index} (2 channels, 3 topics). */
    public static MainActivity mainOnTab(int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getNaviFragment().selectItem(index);
        // Runs what selecting the tab posted to the main looper before the screen is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The next activity the screen started, with its request code (-1 for none). */
    public static Intent started(android.app.Activity activity, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next =
                shadowOf(activity).getNextStartedActivityForResult();
        // a fragment's request carries the fragment's index in its upper bits
        assertTrue("nothing started", next != null && (next.requestCode & 0xffff) == (requestCode & 0xffff));
        // With -1 as the code, the low 16 bits compared are 0xffff on both sides.
        return next.intent;
    }

    /** Opens the screen's menu (the MENU key) and clicks its item {@code id}. */
    public static void menu(KankanActivity activity, int id) {
        activity.toggleMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A key press (down and up) sent to the view's window, as the remote sends it. */
    public static void press(View view, int keyCode) {
        View root = view.getRootView();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Both events go to the root view so the window's own dispatch routes them to the focused
        // view.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

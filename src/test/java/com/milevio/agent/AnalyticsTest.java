package com.milevio.agent;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Page sessions and events reach the SDK's tracker; a pause is counted only for the resumed page. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void setUp() {
        SessionTracker.RECEIVED.clear();
    }

    private static void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && SessionTracker.RECEIVED.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, SessionTracker.RECEIVED.size());
    }

    @Test
    public void pageSessionAndEventsReachTheTracker() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).get();
        Analytics.onResume2(page);
        await(1);
        Analytics.onEventBegin(page, "video_play");
        SystemClock.sleep(5000);
        Analytics.onEventEnd(page, "video_play");
        HashMap<String, String> app = new HashMap<String, String>();
        app.put("pkgName", "Clock/com.example.clock");
        Analytics.onEvent(page, "launcher_application", app);
        Analytics.onPause2(Robolectric.buildActivity(ListActivity.class).get());
        Analytics.onPause2(page);
        await(4);
        assertEquals(Arrays.asList("resume android.app.Activity", "event video_play=5000",
                "event launcher_application{pkgName=Clock/com.example.clock}", "pause android.app.Activity"),
                new ArrayList<String>(SessionTracker.RECEIVED));
    }
}

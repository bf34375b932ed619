/*
 * Drives the crash handler directly with a made-up crash and checks three things: it hands the
 * throwable on to the default handler, it stores one crash record whose log holds the message, and
 * sending pending reports delivers that record to the stats stub and then empties the local store.
 */
package com.alnolia.tv.app;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alnolia.data.local.CrashInfo;
import com.alnolia.data.local.CrashInfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubs.StatsServer;

/** A crash is stored and sent at the next start. */
@RunWith(RobolectricTestRunner.class)
public class TVKankanApplicationTest {

    @Test
    public void crashIsStoredThenSentAtTheNextStart() throws Exception {
        TVKankanApplication app = (TVKankanApplication) RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda record what reached the default handler.
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder replaces the default handler only for this call; finally restores the
        // runner's handler even if the call throws.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        IllegalStateException crash = new IllegalStateException("boom");
        try {
            new CrashHandler(app).uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertSame(crash, passedOn[0]);
        List<CrashInfo> stored = new CrashInfoDao(app).findAll();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).log.contains("boom"));

        StatsServer.start();
        // Cleared after start, so only reports sent by the call below are counted.
        StatsServer.received().clear();
        CrashHandler.sendPendingReports(app);
        idleUntil(() -> !StatsServer.received().isEmpty());
        Map<String, String> report = StatsServer.received().get(0);
        assertEquals("android_tv_crash", report.get("u"));
        // u3 starts with the exception's string form, class name then message.
        assertTrue(report.get("u3").startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(new CrashInfoDao(app).findAll().isEmpty());
    }
}

package com.alnolia.tv.stat;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.os.Looper;

import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;

import stubs.StatsServer;

/** Reports go to the statistics server one by one. */
@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {

    @Before
    public void setUp() {
        StatsServer.start();
        StatsServer.received().clear();
    }

    private static void awaitReports(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && StatsServer.received().size() < count; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, StatsServer.received().size());
        Thread.sleep(50);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startReportSendsItsValuesInOrderFromU0() throws Exception {
        TVKankanApplication app = (TVKankanApplication) RuntimeEnvironment.getApplication();
        ReportSender.getInstance().enqueue(new StartReport(app));
        awaitReports(1);
        Map<String, String> report = StatsServer.received().get(0);
        assertEquals("android_tv_start", report.get("u"));
        assertEquals(AppUtils.getAppKey(app), report.get("u0"));
        assertEquals(TVKankanApplication.versionName, report.get("u1"));
        assertEquals(Build.VERSION.RELEASE, report.get("u2"));
        assertEquals(Build.MODEL, report.get("u3"));
        assertEquals(AppUtils.getDeviceId(app), report.get("u5"));
        assertEquals(AppUtils.getChannelCode(app), report.get("u6"));
        assertEquals(AppUtils.isTv() ? "0" : "1", report.get("u7"));
        assertEquals(9, report.size());
    }
}

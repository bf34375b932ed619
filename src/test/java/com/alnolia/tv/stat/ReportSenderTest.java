/*
 * Sends a start report through the shared ReportSender queue and checks the key-value pairs that
 * reach the stats server stub. The sending is asynchronous, so the test waits until the stub has
 * received something before it reads the first message.
 */
package com.alnolia.tv.stat;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.StatsServer;

/** Reports go to the statistics server. */
@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {

    @Before
    public void setUp() {
        StatsServer.start();
        // The stub's received list is static and outlives a test, so it is emptied here, and index
        // 0 below is then this test's report.
        StatsServer.received().clear();
    }

    @Test
    public void startReportSendsItsValuesInOrderFromU0() throws Exception {
        TVKankanApplication app = (TVKankanApplication) RuntimeEnvironment.getApplication();
        ReportSender.getInstance().enqueue(new StartReport(app));
        // Enqueuing only schedules the send, so the main looper is idled until the stub has
        // received the report.
        idleUntil(() -> !StatsServer.received().isEmpty());
        Map<String, String> report = StatsServer.received().get(0);
        assertEquals("android_tv_start", report.get("u"));
        assertEquals(AppUtils.getAppKey(app), report.get("u0"));
        assertEquals(TVKankanApplication.versionName, report.get("u1"));
        assertEquals(Build.VERSION.RELEASE, report.get("u2"));
        assertEquals(Build.MODEL, report.get("u3"));
        assertEquals(AppUtils.getDeviceId(app), report.get("u5"));
        assertEquals(AppUtils.getChannelCode(app), report.get("u6"));
        assertEquals(AppUtils.isTv() ? "0" : "1", report.get("u7"));
        // Eight keys are checked above (u, u0 to u3 and u5 to u7), so a size of 9 means exactly
        // one more key is sent that this test does not check.
        assertEquals(9, report.size());
    }
}

package com.alnolia.tv.util;

import static org.junit.Assert.assertEquals;

import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.app.TVKankanApplication.BuildType;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private final BuildType buildType = TVKankanApplication.buildType;

    @After
    public void restore() {
        TVKankanApplication.buildType = buildType;
    }

    @Test
    public void argumentsLeftOverAfterThePlaceholdersAreAppended() {
        Logger log = Logger.getLogger(LoggerTest.class);
        TVKankanApplication.buildType = BuildType.DEBUG;
        log.info("dana", "profile = 3");
        log.debug("a={} b={}", 1, 2, 3);
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("LoggerTest");
        assertEquals("dana profile = 3", items.get(items.size() - 2).msg);
        assertEquals("a=1 b=2 3", items.get(items.size() - 1).msg);
    }

    @Test
    public void theBuildTypeIsReadOnEachCall() {
        TVKankanApplication.buildType = BuildType.FORMAL;
        Logger log = Logger.create("early");
        log.debug("hidden");
        log.error("always {}", 1);
        TVKankanApplication.buildType = BuildType.DEBUG;
        log.debug("shown");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("early");
        assertEquals(2, items.size());
        assertEquals("always 1", items.get(0).msg);
        assertEquals("shown", items.get(1).msg);
    }
}

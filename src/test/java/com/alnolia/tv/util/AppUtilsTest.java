package com.alnolia.tv.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void sizesGetTheirUnitAndAreCutNotRounded() {
        assertEquals("500B", AppUtils.formatSize(500, 0));
        assertEquals("1KB", AppUtils.formatSize(1300, 0));
        assertEquals("1.2KB", AppUtils.formatSize(1300, 1));
        assertEquals("1.26KB", AppUtils.formatSize(1300, 2));
        assertEquals("1.5KB", AppUtils.formatSize(1536, 2));
        assertEquals("5.11M", AppUtils.formatSize(5366336, 2));
        assertEquals("3G", AppUtils.formatSize(3L << 30, 0));
        assertEquals("2T", AppUtils.formatSize((2L << 40) + 5, 0));
    }

    @Test
    public void atMostFiveCharactersAndNoTrailingPoint() {
        assertEquals("150.5KB", AppUtils.formatSize(154120, 2));
        assertEquals("1023KB", AppUtils.formatSize(1048552, 1));
    }
}

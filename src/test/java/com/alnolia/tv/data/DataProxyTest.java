package com.alnolia.tv.data;

import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;

/** An answer of the content server that does not read as the data asked for gives null, as a failed fetch does. */
@RunWith(RobolectricTestRunner.class)
public class DataProxyTest {

    @After
    public void tearDown() {
        ContentServer.recover();
    }

    @Test
    public void aBadAnswerGivesNull() {
        ContentServer.start();
        // A body cut off mid-object, with status 200, must give null rather than throw.
        ContentServer.failWith(200, "{\"items\":[{\"id\":");
        assertNull(DataProxy.getInstance().getMovies("星际", 1));
        // A well-formed but empty object gives null too.
        ContentServer.failWith(200, "{}");
        assertNull(DataProxy.getInstance().getCaption("3F2A9C10B7E4D5A6C8B9E0F1A2B3C4D5E6F70801", "chs", ""));
    }
}

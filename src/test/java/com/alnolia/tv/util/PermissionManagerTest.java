/*
 * Runs the location check of PermissionManager against the geo server stub, placed in one country
 * at a time. A caller in "cn" only reaches the country lookup and is not denied, while one in "us"
 * also makes the status request and is then refused the play button on the detail page, with a
 * toast and no new activity. The check works off the main thread, so check polls the requests the
 * stub receives while idling the main looper. The result is kept in the manager's overseas field
 * for the whole process, so tearDown sets it back by reflection.
 */
package com.alnolia.tv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alnolia.tv.detail.DetailActivity;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.ContentServer;
import stubs.GeoServer;

/**
 * The start's location check: a caller in the served region is let through; one abroad is refused
 * the detail page's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * The request path that the stub records when the status request is made.
     */
    private static final String STATUS = "ip.example/tbl/get_status_xml.php";

    @Before
    public void setUp() {
        GeoServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // The stub's country is set back to "cn" so that later tests start in the served region.
        GeoServer.setCountry("cn");
        // The answer is kept for the process; later tests start in the served region.
        Field overseas = PermissionManager.class.getDeclaredField("overseas");
        overseas.setAccessible(true);
        overseas.setBoolean(PermissionManager.getInstance(), false);
    }

    /** Runs the check from this machine placed in the country, until the last answer is read. */
    private static void check(String country, String lastRequest) throws InterruptedException {
        GeoServer.setCountry(country);
        // The stub's request list is cleared, so only this check's requests are looked for.
        GeoServer.received().clear();
        PermissionManager.getInstance().checkIpLocation();
        // Up to 500 rounds of 10 ms, about 5 seconds, until lastRequest has been received, idling
        // the main looper each round so callbacks can run.
        for (int i = 0; i < 500 && !GeoServer.received().contains(lastRequest); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // A further 20 rounds of about 10 ms let the reply to the last request be handled before
        // the test reads the result.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void callerInTheServedRegionIsNotDenied() throws Exception {
        check("cn", "geo.example/country/ip.js");
        assertTrue(GeoServer.received().contains("geo.example/country/ip.js"));
        // In "cn" the check stops after the country lookup and never makes the status request.
        assertFalse(GeoServer.received().contains(STATUS));
        assertFalse(PermissionManager.getInstance().isDenied());
    }

    @Test
    public void callerAbroadIsRefusedTheDetailButtonsAfterTheStatusCheck() throws Exception {
        check("us", STATUS);
        assertTrue(GeoServer.received().contains(STATUS));

        // The detail page loads its item from the content server, so that stub is started only for
        // this case.
        ContentServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DetailActivity.class).putExtra("id", 101).putExtra("type", 0)
                .putExtra("referer", "100");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The main looper is idled so the page has loaded before its play button is clicked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.panel_intermediatepage_play_movie).performClick();
        assertEquals(app.getString(R.string.tip_no_authority), ShadowToast.getTextOfLatestToast());
        // A denied caller gets the tip_no_authority toast and no activity is started.
        assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
    }
}

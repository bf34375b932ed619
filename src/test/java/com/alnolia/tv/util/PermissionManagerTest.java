package com.alnolia.tv.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import stubs.GeoServer;

/** The start's location check: a caller in the served region is let through, one abroad denied. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String STATUS = "ip.example/tbl/get_status_xml.php";

    @Before
    public void setUp() {
        GeoServer.start();
    }

    @After
    public void tearDown() throws Exception {
        GeoServer.setCountry("cn");
        // The answer is kept for the process; later tests start in the served region.
        Field overseas = PermissionManager.class.getDeclaredField("overseas");
        overseas.setAccessible(true);
        overseas.setBoolean(PermissionManager.getInstance(), false);
    }

    /** Runs the check from this machine placed in the country, until the last answer is read. */
    private static void check(String country, String lastRequest) throws InterruptedException {
        GeoServer.setCountry(country);
        GeoServer.received().clear();
        PermissionManager.getInstance().checkIpLocation();
        for (int i = 0; i < 500 && !GeoServer.received().contains(lastRequest); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void callerInTheServedRegionIsNotDenied() throws Exception {
        check("cn", "geo.example/country/ip.js");
        assertTrue(GeoServer.received().contains("geo.example/country/ip.js"));
        assertFalse(GeoServer.received().contains(STATUS));
        assertFalse(PermissionManager.getInstance().isDenied());
    }

    @Test
    public void callerAbroadIsDeniedAfterTheStatusCheck() throws Exception {
        check("us", STATUS);
        assertTrue(GeoServer.received().contains(STATUS));
        assertTrue(PermissionManager.getInstance().isDenied());
    }
}

package com.alnolia.tv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alnolia.data.local.CrashInfo;
import com.alnolia.data.local.CrashInfoDao;
import com.alnolia.tv.stat.ReportSender;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import stubs.GeoServer;
import stubs.StatsServer;

/**
 * The process start brings the modules up and asks where the machine is; a crash is stored and
 * sent at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class TVKankanApplicationTest {

    @BeforeClass
    public static void startLocationServer() {
        GeoServer.start();
        GeoServer.received().clear();
    }

    @Test
    public void startBringsUpTheModulesAndAnImageDiskCache() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TVKankanApplication);
        assertEquals("1.0", TVKankanApplication.versionName);
        assertNotNull(ReportSender.getInstance());

        String url = "http://images.movie.example/poster/1.jpg";
        DiskCache cache = ImageLoader.getInstance().getDiskCache();
        cache.save(url, new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
        File file = DiskCacheUtils.findInCache(url, cache);
        assertEquals(3, file.length());

        for (int i = 0; i < 500 && GeoServer.received().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("geo.example/country/ip.js", GeoServer.received().get(0));
    }

    @Test
    public void crashIsStoredThenSentAtTheNextStart() throws Exception {
        TVKankanApplication app = (TVKankanApplication) RuntimeEnvironment.getApplication();
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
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
        StatsServer.received().clear();
        CrashHandler.sendPendingReports(app);
        for (int i = 0; i < 500 && StatsServer.received().isEmpty(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, String> report = StatsServer.received().get(0);
        assertEquals("android_tv_crash", report.get("u"));
        assertTrue(report.get("u3").startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(new CrashInfoDao(app).findAll().isEmpty());
    }
}

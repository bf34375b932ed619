/*
 * Runs the splash screen from a reset process. The splash loads the startup poster and home page
 * data, finishes itself and starts MainActivity. A later launch shows the poster image that the
 * image loader kept in its disk cache. tearDown calls ContentServer.recover, so a failure set by
 * one test does not reach the next.
 */
package com.alnolia.tv.homepage;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.tv.data.DataProxy;
import com.cyvolio.kankan.tv.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartupActivityTest {

    @Before
    public void setUp() throws Exception {
        HomeScreens.newProcess();
    }

    @After
    public void tearDown() {
        ContentServer.recover();
    }

    /** The splash preloads the home page and opens the main screen; the poster it fetched shows on the next start. */
    @Test
    public void showsPosterPreloadsHomeAndOpensMainScreen() throws Exception {
        StartupActivity first = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The poster URL is read straight after setup, so the startup poster data is already in
        // DataProxy by then.
        String poster = DataProxy.getInstance().getStartUpPoster().getStartup();
        idleUntil(() -> first.isFinishing());
        assertEquals(MainActivity.class.getName(), HomeScreens.nextStarted(first));
        assertNotNull(DataProxy.getInstance().getHomePage());
        // The image download is separate from the splash finishing, so the test waits until the
        // poster URL has a file in the disk cache before launching again.
        idleUntil(() -> DiskCacheUtils.findInCache(poster, ImageLoader.getInstance().getDiskCache()) != null);

        // The second launch must show the cached file. The test waits until the view holds a
        // BitmapDrawable, then compares it pixel by pixel, via sameAs, with the file decoded
        // directly.
        ActivityController<StartupActivity> next = Robolectric.buildActivity(StartupActivity.class).setup();
        ImageView splash = (ImageView) next.get().findViewById(R.id.iv_start_up_bg);
        File cached = DiskCacheUtils.findInCache(poster, ImageLoader.getInstance().getDiskCache());
        Bitmap expected = BitmapFactory.decodeFile(cached.getPath());
        idleUntil(() -> splash.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        assertTrue(shown.sameAs(expected));
    }

    /** Without a poster (nor a home page) the default splash shows and the main screen still opens. */
    @Test
    public void opensMainScreenWithoutPoster() throws Exception {
        ContentServer.failWith(500, "");
        // After failWith(500, ""), the splash still starts MainActivity. It ends with no home page
        // in DataProxy and the default TransitionDrawable in its image view.
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idleUntil(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(), HomeScreens.nextStarted(splash));
        assertNull(DataProxy.getInstance().getHomePage());
        Drawable shown = ((ImageView) splash.findViewById(R.id.iv_start_up_bg)).getDrawable();
        assertTrue(shown instanceof TransitionDrawable); // the default splash
    }

    @Test
    public void backAsksWhetherToExit() throws Exception {
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // BACK on the splash opens the quit dialog, with the same quit_info message the main
        // screen uses.
        HomeScreens.press(splash, KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.quit_info),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
    }
}

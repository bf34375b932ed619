/*
 * Two tests run against the content server stub. The first clicks the store tile in mode 2 and
 * confirms the dialog. It then waits for the system install intent and checks that the APK it
 * names is the served file, judged by name and length. The second opens the store page and waits
 * until the poster's bitmap has the served image's width.
 */
package com.alnolia.tv.appstore;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alnolia.tv.homepage.apps.AppListManagerTest;
import com.cyvolio.kankan.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.ContentServer;
import stubs.DeviceStorage;

/**
 * The store tile in its install mode downloads the store app's APK with progress and asks the
 * system to install it; the store page shows the image the server names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreManagerTest {

    @Test
    public void storeAppIsDownloadedThenInstalled() throws Exception {
        ContentServer.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceStorage.start();
        // Mode 2 is the install mode, set before getInstance and the click that read it.
        AppStoreManager.mode = 2;
        AppStoreManager.getInstance(activity).onStoreClick();
        // The dialog can exist before its positive button does, so the wait covers both.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive) != null);

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The download runs in the background; the install activity starts only once it completes.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("appstore.apk", apk.getName());
        // Equal length with the stub's source file shows the download ran to the end rather than
        // stopping partway.
        assertEquals(new File("stubs/data/content/files/appstore.apk").length(), apk.length());
    }

    @Test
    public void storePageShowsTheServedImage() throws Exception {
        ContentServer.start();
        AppStoreActivity page = Robolectric.buildActivity(AppStoreActivity.class).setup().get();
        final ImageView poster = (ImageView) page.findViewById(R.id.store_iv_poster);
        // The served image is 240 pixels square; the QR code shown until it comes is smaller.
        idleUntil(() -> ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth() == 240);
    }
}

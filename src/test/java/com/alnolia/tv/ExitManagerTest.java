package com.alnolia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.kankan.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitManagerTest {

    @Test
    public void okRunsTheExitCancelAndReleaseOnlyClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] exits = {0};
        Runnable exit = new Runnable() {
            @Override
            public void run() {
                exits[0]++;
            }
        };
        ExitManager.getInstance().confirmExit(activity, exit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.quit_info),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_neutral).getVisibility());
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, exits[0]);

        ExitManager.getInstance().confirmExit(activity, exit);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, exits[0]);

        ExitManager.getInstance().confirmExit(activity, exit);
        ExitManager.getInstance().release();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, exits[0]);
    }
}

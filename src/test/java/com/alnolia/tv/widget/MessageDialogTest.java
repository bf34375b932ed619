package com.alnolia.tv.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void buttonsReportWhichOneWasClickedAndClose() {
        final List<Integer> clicks = new ArrayList<Integer>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setPositiveButton("update", listener).setNeutralButton("ignore", listener)
                .setNegativeButton("cancel", listener);
        for (int id : new int[] {R.id.dialog_neutral, R.id.dialog_positive, R.id.dialog_negative}) {
            dialog.show();
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(DialogInterface.BUTTON_NEUTRAL, (int) clicks.get(0));
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(2));
    }

    @Test
    public void progressTextFollowsTheFormatAndModeOneKeepsOneButton() {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.enableProgress();
        dialog.setNegativeButton("cancel");
        dialog.setMax(2048);
        dialog.setProgressFormat("%1d/%2dKB");
        dialog.setProgress(300);
        assertEquals("300/2048KB", ((TextView) dialog.findViewById(R.id.dialog_progress_text)).getText().toString());

        dialog.setButtonText("OK").setMode(1);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_positive).getVisibility());
    }
}

/*
 * Activity whose only content is a one-button storage warning dialog; dismissing the dialog in any
 * way finishes the activity.
 */
package com.alnolia.tv.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alnolia.tv.widget.MessageDialog;
import com.cyvolio.kankan.tv.R;

public class WarningDialogActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(getString(R.string.download_storage_warning_title));
        dialog.setMessageText(getString(R.string.download_storage_warning_content));
        dialog.setButtonText(getString(R.string.get_it));
        dialog.setMode(1);
        // Finishing on dismiss keeps this activity, which has no content view of its own, from
        // staying open after the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}

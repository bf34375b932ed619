package com.alnolia.tv;

import android.app.Activity;
import android.content.res.Resources;

import com.alnolia.tv.widget.MessageDialog;
import com.cyvolio.kankan.tv.R;

/**
 * Holds at most one dialog; a new confirmExit call replaces the reference, so release() only closes the
 * most recent one.
 */
public final class ExitManager {

    private static ExitManager instance;
    
    private MessageDialog dialog = null;
    
    /**
     * Not synchronized; expected to be called from the UI thread only.
     */
    public static ExitManager getInstance() {
        if (null == instance) {
            instance = new ExitManager();
        }
        return instance;
    }
    
    /**
     * 关闭退出弹出框
     */
    public final void release(){
        // Safe to call before confirmExit or after the dialog has already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 显示退出弹出框
     * @param activity 当前界面activity
     * @param exitRunnable 退出时的处理
     */
    public final void confirmExit(Activity activity, Runnable exitRunnable) {
        // The dialog is tied to this activity; dismiss it before the activity is finished.
        Resources res = activity.getResources();
        
        dialog = new MessageDialog(activity, (byte) 0);
        dialog.setMessageText(res.getString(R.string.quit_info))
            .setPositiveText(res.getString(R.string.ok))
            .setNegativeText(res.getString(R.string.cancel))
            .setPositiveAction(exitRunnable)
            .build().show();
        
    }

}

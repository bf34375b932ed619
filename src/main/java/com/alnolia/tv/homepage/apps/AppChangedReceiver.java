/*
 * Marks the shared app list as stale whenever any broadcast reaches it, so the next
 * AppListManager.loadApps call queries the launcher apps again; it does not reload anything by
 * itself.
 */
package com.alnolia.tv.homepage.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnolia.tv.util.Logger;

public class AppChangedReceiver extends BroadcastReceiver {
    private static final Logger log = 
            com.alnolia.tv.util.Logger.getLogger(AppChangedReceiver.class.getName());
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        log.info("onReceive: " + intent.getAction());
        
        AppListManager.getInstance().loadPending = true;
    }

}

/*
 * A connectivity receiver shares one static context and one static tip dialog. While the active
 * network is missing or disconnected it shows a single dialog offering the Wi-Fi settings, and
 * once connected it closes it. register stores the context used to build the dialog and start the
 * settings screen. unregister unregisters from that same stored context, so calls to the two
 * should come in pairs.
 */
package com.alnolia.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.cyvolio.kankan.tv.R;

/**
 * Watches the connection while a screen is in front: when it drops, a tip offers the network
 * settings. One screen at a time registers.
 */
public final class ConnectionHelper {
	private static Context context;
	private static AlertDialog tipDialog;

	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				dismissTip();
			} else if (tipDialog == null) {
				tipDialog = new AlertDialog.Builder(context).setTitle(R.string.wifi_not_active)
						.setMessage(R.string.network_tip)
						.setPositiveButton(R.string.wifi_setting, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							}
						}).setNegativeButton(R.string.cancel, null).create();
				tipDialog.show();
			}
		}
	};

	public static void register(Context c) {
		context = c;
		c.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void unregister() {
		if (context != null) {
			context.unregisterReceiver(receiver);
			dismissTip();
			// Clearing the context makes a second unregister do nothing.
			context = null;
		}
	}

	private static void dismissTip() {
		if (tipDialog != null) {
			tipDialog.dismiss();
			// Cleared, so the next loss of connection builds a new dialog.
			tipDialog = null;
		}
	}
}

/*
 * Action handed to a ConfirmDialog: when run, it asks the owning SettingHomeFragment to log out
 * and to dismiss that dialog.
 */
package com.alnolia.tv.setting;

import com.alnolia.tv.homepage.ConfirmDialog;

final class LogoutRunnable implements Runnable {
	private final ConfirmDialog dialog;
	final SettingHomeFragment owner;

	LogoutRunnable(SettingHomeFragment owner, ConfirmDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		owner.logout(dialog);
	}
}

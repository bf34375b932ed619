/*
 * Hosts LixianMainFragment, and finishes itself when a child activity returns result code 3 while
 * the user is still not logged in.
 */
package com.alnolia.tv.lixian;

import android.content.Intent;
import android.os.Bundle;

import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.user.login.LoginManager;

public class LiXianActivity extends KankanActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showFragment(LixianMainFragment.class);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3 && !LoginManager.getInstance().isLoggedIn()) {
			finish();
		}
	}

}

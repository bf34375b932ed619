/*
 * Hosts HistoryFragment with the action bar view hidden, and passes each key-down code to the
 * DpadKeyListener set through setKeyHandler, if one is set. It still returns the superclass
 * result, so the key also gets default handling.
 */
package com.alnolia.tv.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alnolia.tv.KankanActivity;
import com.cyvolio.kankan.tv.R;

public class HistoryActivity extends KankanActivity {
	private DpadKeyListener keyHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉系统Action bar
		findViewById(R.id.action_bar).setVisibility(View.GONE);
		showFragment(HistoryFragment.class);
	}

	public final void setKeyHandler(DpadKeyListener keyHandler) {
		this.keyHandler = keyHandler;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyHandler != null) {
			keyHandler.handleKey(keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}
}

package com.alnolia.tv.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alnolia.tv.KankanActivity;
import com.cyvolio.kankan.tv.R;

/**
 * Hosts SettingFragment with the action bar hidden, and lets a registered BackKeyHandler take key
 * presses before the activity does.
 */
public class SettingActivity extends KankanActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.action_bar).setVisibility(View.GONE);
		showFragment(SettingFragment.class);
	}

	//hook keycode back
	//lets a handler take the key first, otherwise the super method is invoked
	private BackKeyHandler mBackHandler;
	
	interface BackKeyHandler{
		//return true if handled back key, or else return false.
		boolean handleBack();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handleBack() is called twice when it returns true, so any side effect in a handler runs
		// twice per key press. The check is made for every key, not only back.
		if(mBackHandler != null && mBackHandler.handleBack()){
			return mBackHandler.handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}

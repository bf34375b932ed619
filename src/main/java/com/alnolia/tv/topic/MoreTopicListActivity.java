/*
 * Hosts the more-topics grid screen: it hides the action bar and shows MoreTopicListFragment,
 * which registers itself through setKeyHandler. Each key press then goes to that handler before
 * the default key handling runs.
 */
package com.alnolia.tv.topic;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.user.DpadKeyListener;
import com.cyvolio.kankan.tv.R;

public class MoreTopicListActivity extends KankanActivity {

	private DpadKeyListener keyHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.action_bar).setVisibility(View.GONE);
		showFragment(MoreTopicListFragment.class);
	}

	public final void setKeyHandler(DpadKeyListener listener) {
		keyHandler = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyHandler != null) {
			keyHandler.handleKey(keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}
}

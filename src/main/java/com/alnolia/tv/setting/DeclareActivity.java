/*
 * Hosts DeclareFragment in a full-screen activity, hiding the shared action bar before the
 * fragment is shown.
 */
package com.alnolia.tv.setting;

import android.os.Bundle;
import android.view.View;

import com.alnolia.tv.KankanActivity;
import com.cyvolio.kankan.tv.R;

public class DeclareActivity extends KankanActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.action_bar).setVisibility(View.GONE);
		showFragment(DeclareFragment.class);
	}
	
}

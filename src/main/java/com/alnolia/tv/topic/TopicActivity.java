/*
 * Opens a topic with the action bar hidden and the root padding removed, then shows TopicFragment.
 * The id and type come from the intent extras. If there are no extras, they come from the intent
 * URI's "id" and "type" query parameters, which are then copied into the intent as extras.
 */
package com.alnolia.tv.topic;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.alnolia.tv.KankanActivity;
import com.alnolia.util.ActivityHelper;
import com.cyvolio.kankan.tv.R;

public class TopicActivity extends KankanActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ActivityHelper.init(this);
		findViewById(R.id.tv_activity_root).setPadding(0, 0, 0, 0);
		findViewById(R.id.action_bar).setVisibility(View.GONE);
		Bundle bundle = null;
		Uri uri = null;
		if(getIntent() != null){
			bundle = getIntent().getExtras();
			uri = getIntent().getData();
		}
		// When the intent has extras, its URI is ignored.
		if(bundle == null && uri != null){
			bundle = new Bundle();
			// A missing or non-numeric id or type query parameter finishes the activity.
			try {
				bundle.putInt("id", Integer.parseInt(uri.getQueryParameter("id")));
				bundle.putInt("type",Integer.parseInt(uri.getQueryParameter("type")));
			} catch (NumberFormatException e) {
				finish();
				return;
			}
			getIntent().putExtras(bundle);
		}
		showFragment(TopicFragment.class);
	}
}

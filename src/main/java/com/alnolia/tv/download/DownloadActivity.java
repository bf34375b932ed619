package com.alnolia.tv.download;

import android.os.Bundle;
import android.view.View;

import com.alnolia.tv.KankanActivity;
import com.cyvolio.kankan.tv.R;

/**
 * Hosts the downloaded videos screen, opened from the download tile of the user centre.
 */
public class DownloadActivity extends KankanActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This comes after super.onCreate, which sets up the view holding action_bar.
		findViewById(R.id.action_bar).setVisibility(View.GONE);
		showFragment(DownloadedVideoFragment.class);
	}
}

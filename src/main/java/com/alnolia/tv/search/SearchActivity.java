/*
 * Hosts the search screen: it initialises the activity helper, hides the inherited action bar and
 * shows SearchFragment, which does the rest.
 */
package com.alnolia.tv.search;

import android.os.Bundle;
import android.view.View;

import com.alnolia.util.ActivityHelper;
import com.alnolia.tv.KankanActivity;
import com.cyvolio.kankan.tv.R;

public class SearchActivity extends KankanActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.init(this);
        findViewById(R.id.action_bar).setVisibility(View.GONE);
        showFragment(SearchFragment.class);
    }
}

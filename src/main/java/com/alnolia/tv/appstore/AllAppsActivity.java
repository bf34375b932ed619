/*
 * Hosts the grid of installed apps by passing AllAppsFragment's class to the inherited
 * showFragment on creation.
 */
package com.alnolia.tv.appstore;

import android.os.Bundle;

import com.alnolia.tv.KankanActivity;

public class AllAppsActivity extends KankanActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    showFragment(AllAppsFragment.class);
  }
}

/*
 * Focus listener holding a reference to the player activity; its focus-change handler does
 * nothing.
 */
package com.alnolia.tv.player;

import android.view.View;

final class FocusChangeListenerTwo implements View.OnFocusChangeListener {

    final PlayerActivity activity;

    FocusChangeListenerTwo(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }
}

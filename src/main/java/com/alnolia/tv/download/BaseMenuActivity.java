/*
 * Handles the back key for an activity that shows a menu container. If the container is visible,
 * back only hides it. Otherwise, the first visible menu fragment decides whether back is consumed.
 * Keys not handled here go to the superclass. The close listener hides the container and then
 * tells each visible menu fragment it was hidden.
 */
package com.alnolia.tv.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.tv.KankanActivity;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class BaseMenuActivity extends KankanActivity {
    private ViewGroup menuContainer;
    private View.OnClickListener closeClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuContainer = (ViewGroup) findViewById(R.id.fl_menu_container);
        closeClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                hideMenu();
                for (MenuFragment mf : getVisibleMenuFragments()) {
                    mf.onMenuHidden();
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When the menu is open, handled stays true, so the superclass never receives this
                // back press.
                final boolean menuShown = menuContainer.getVisibility() == View.VISIBLE;
                if (menuShown) {
                    hideMenu();
                } else {
                    // Let the first visible menu fragment decide whether it consumes the back key
                    final List<MenuFragment> visibleMenus = getVisibleMenuFragments();
                    // With no visible menu fragments this is false, and the superclass handles
                    // back.
                    handled = !visibleMenus.isEmpty() && visibleMenus.get(0).onBackKey();
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private List<MenuFragment> getVisibleMenuFragments() {
        final List<MenuFragment> ret = new ArrayList<MenuFragment>();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // Keeps only visible menu fragments, in the fragment manager's order, so index 0 is
            // the one consulted for back.
            if (f instanceof MenuFragment && f.isVisible()) {
                ret.add((MenuFragment) f);
            }
        }
        return ret;
    }

    private void hideMenu() {
        menuContainer.setVisibility(View.GONE);
    }
}

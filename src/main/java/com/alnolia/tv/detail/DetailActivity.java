/*
 * Hosts a DetailFragment full screen and routes D-pad keys among its panel buttons. onCreate takes
 * the fragment arguments from the launching intent's extras, or builds them from a deep-link URI's
 * query parameters, and places the fragment in content_frame. dispatchKeyEvent sees every key:
 * Back finishes the activity. Left and right presses on the four panel buttons become
 * moveFocusLeft or moveFocusRight calls on the fragment instead of the default focus search.
 */
package com.alnolia.tv.detail;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.alnolia.tv.KankanActivity;
import com.cyvolio.kankan.tv.R;

public class DetailActivity extends KankanActivity {
    private DetailFragment detailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = findViewById(R.id.tv_activity_root);
        // Clears the inherited padding so the detail content fills the whole root.
        root.setPadding(0, 0, 0, 0);

        Bundle args = null;
        Uri uri = null;
        if (getIntent() != null) {
            args = getIntent().getExtras();
            uri = getIntent().getData();
        }

        // A deep-link URI is read only when the intent carries no extras. Missing or non-numeric
        // id, type or productId query parameters finish the activity.
        if (args == null && uri != null) {
            args = new Bundle();
            try {
                args.putInt("id", Integer.parseInt(uri.getQueryParameter("id")));
                args.putInt("type", Integer.parseInt(uri.getQueryParameter("type")));
                args.putString("title", uri.getQueryParameter("title"));
                args.putInt("productId", Integer.parseInt(uri.getQueryParameter("productId")));
            } catch (NumberFormatException e) {
                finish();
                return;
            }
            // Only URI launches get a referer, and only after all three numeric parameters parsed.
            args.putString("referer", "107");
        }
        // If the intent has neither extras nor data, args stays null and the fragment is created
        // without arguments.
        detailFragment = (DetailFragment)(Fragment.instantiate(this, DetailFragment.class.getName(), args));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, detailFragment);
        transaction.commit();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes on any action and is never passed on to views.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if (detailFragment == null || !detailFragment.interceptsKeyEvents()) {
            // Left/right keys move the focus between the panel buttons.
            View focus = getCurrentFocus();
            if (focus != null) {
                final int code = event.getKeyCode();
                final int action = event.getAction();
                final int viewId = focus.getId();
                switch(viewId) {
                    // The play button is the leftmost, so Left is consumed and focus stays put,
                    // while Right moves to the neighbour. If detailFragment is null, Right falls
                    // through to the default handling.
                    case R.id.panel_intermediatepage_play_movie:
                        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                            return true;
                        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (detailFragment != null) {
                                // Both the down and up events are consumed, but focus moves only
                                // on the non-down event, so one press moves focus once and the
                                // framework's own focus search never sees it. Example: Right on
                                // the play button returns true with no move on down, then calls
                                // moveFocusRight with the play button's id on up.
                                if (action != KeyEvent.ACTION_DOWN) {
                                    detailFragment.moveFocusRight(viewId);
                                }
                                return true;
                            }
                        }
                        break;
                    // The two middle buttons pass both directions to the fragment; other keys fall
                    // through to super.
                    case R.id.panel_intermediatepage_selections:
                        if (detailFragment != null) {
                            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                                if (action != KeyEvent.ACTION_DOWN) {
                                    detailFragment.moveFocusLeft(viewId);
                                }
                                return true;
                            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                if (action != KeyEvent.ACTION_DOWN) {
                                    detailFragment.moveFocusRight(viewId);
                                }
                                return true;
                            }
                        }
                        break;
                    case R.id.panel_intermediatepage_collect_movie:
                        if (detailFragment != null) {
                            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                                if (action != KeyEvent.ACTION_DOWN) {
                                    detailFragment.moveFocusLeft(viewId);
                                }
                                return true;
                            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                if (action != KeyEvent.ACTION_DOWN) {
                                    detailFragment.moveFocusRight(viewId);
                                }
                                return true;
                            }
                        }
                        break;
                    // The download button mirrors the play button: it is the rightmost, so Right
                    // is swallowed and only Left moves focus.
                    case R.id.panel_intermediatepage_download_movie:
                        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            return true;
                        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (detailFragment != null) {
                                if (action != KeyEvent.ACTION_DOWN) {
                                    detailFragment.moveFocusLeft(viewId);
                                }
                                return true;
                            }
                        }
                        break;
                    default:};
            }
            // Keys not handled above take the normal dispatch path, including Up/Down and any key
            // when no view has focus.
            return super.dispatchKeyEvent(event);
        }
        // Reached when the fragment reports that it intercepts key events: every key but Back is
        // consumed here and never dispatched to views.
        return true;
    }
}

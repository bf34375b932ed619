/*
 * Hosts the download selection fragment and steers D-pad focus between its episode list, profile
 * buttons, storage buttons, tab indicator and action buttons. onCreate takes its arguments from
 * the saved state if there is one, otherwise from the intent extras. The fragment is added only
 * when the container does not already hold one. dispatchKeyEvent asks the fragment where the
 * focused control sits, and it either consumes keys at list edges or moves focus itself before
 * falling back to default dispatch.
 */
package com.alnolia.tv.download;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.viewpagerindicator.CustomWidthTabPageIndicator;
import com.cyvolio.kankan.tv.R;

public class DownloadSelectionActivity extends FragmentActivity {
    private Bundle arguments = null;
    private DownloadSelectionFragment fragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_selection);
        
        if (savedInstanceState != null) {
            // After recreation the saved bundle already holds the original extras, because
            // onSaveInstanceState copies the arguments into it.
            arguments = savedInstanceState;
        } else {
            arguments = getIntent().getExtras();
        }
        fragment = (DownloadSelectionFragment) getSupportFragmentManager().findFragmentById(
                R.id.detail_episode_list_container);
        // The fragment manager restores the existing fragment after recreation, so a new fragment
        // is added only on first creation and two copies are never stacked in the container.
        if (fragment == null) {
            fragment = new DownloadSelectionFragment();
            fragment.setArguments(arguments);
            
            getSupportFragmentManager().beginTransaction().add(
                    R.id.detail_episode_list_container, fragment).commit();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The window is hidden while paused and shown again in onResume.
        setVisible(false);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setVisible(true);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The arguments are written into the outgoing state so that onCreate can read them back
        // after the activity is recreated.
        outState.putAll(arguments);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Until the fragment is resumed, its state queries are not used, and keys go straight to
        // default handling.
        if (isFinishing() || fragment == null || !fragment.isResumed()) {
            return super.dispatchKeyEvent(event);
        }

        View currentView = getCurrentFocus();
        if (currentView != null) {
            final int keyCode = event.getKeyCode();
            final int action = event.getAction();
            final int id = currentView.getId();

            switch (id) {
            case R.id.detail_tv_episode_selection_item: {
                // On the episode list, left at the first episode and right at the last are
                // consumed so that focus cannot leave the list sideways.
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (fragment.isFirstEpisode()) {
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (fragment.isLastEpisode()) {
                        return true;
                    }
                    break;
                }
                break;
            }
            // Profile buttons are laid out from 360P to 1080P, so moving right reaches a higher
            // profile and moving left a lower one; at either end the key is swallowed.
            case R.id.profile_btn_360p:
            case R.id.profile_btn_480p:
            case R.id.profile_btn_720p:
            case R.id.profile_btn_1080p:
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right is consumed when hasLowerProfile returns false for the focused
                    // button's id, and left is consumed when hasHigherProfile returns false.
                    if (!fragment.hasLowerProfile(id)) {
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!fragment.hasHigherProfile(id)) {
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down goes to the tabs in tab mode, or to the storage buttons when there are
                    // any; otherwise default navigation runs. The fragment moves focus only on the
                    // non-DOWN (key-up) event, but both events return true so the framework does
                    // not move focus as well.
                    if (!fragment.isTabMode()) {
                        if (fragment.hasStorages()) {
                            if (action != KeyEvent.ACTION_DOWN) {
                                fragment.focusStorage();
                            }
                            return true;
                        }
                    } else {
                        if (action != KeyEvent.ACTION_DOWN) {
                            fragment.requestTabFocus();
                        }
                        return true;
                    }
                    break;
                }
                break;

            case R.id.bt_download:
                switch (keyCode) {
                // Left from the download button is always consumed.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return true;
                }
                break;

            case R.id.bt_cancel:
                switch (keyCode) {
                // Left from cancel is consumed only while download is disabled; right from cancel
                // is always consumed.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!fragment.isDownloadEnabled()) {
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
                }
                break;
            }

            // Up from a tab sends focus back to the profile buttons, acting on key up and
            // consuming both events in the same way as the down key above.
            if (currentView instanceof CustomWidthTabPageIndicator.TabView) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (action != KeyEvent.ACTION_DOWN) {
                        fragment.requestProfileFocus();
                    }
                    return true;
                }
            }
            
            if (currentView instanceof StorageButton) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // On storage buttons, left is consumed unless the focused button is the first,
                    // and right is consumed unless it is the last. At those ends the key passes to
                    // default dispatch.
                    if (!fragment.isFirstStorage()) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!fragment.isLastStorage()) {
                        return true;
                    }
                    break;
                }
            }
        }
        
        return super.dispatchKeyEvent(event);
    }
}

package com.alnolia.tv.player;

import android.view.KeyEvent;
import android.view.View;

final class EnterKeyListener implements View.OnKeyListener {

    final PlayerActivity activity;

    EnterKeyListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every key-down is consumed, so other keys do nothing while this view has focus. Enter or
        // D-pad center hides the error tips and reloads the video.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    activity.errorTipsLayout.setVisibility(View.GONE);
                    activity.reloadVideo();
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }
}

/*
 * Hosts ChannelFragment and lets other code install listeners that see key input before the
 * activity's default handling; a listener returning true consumes the event.
 */
package com.alnolia.tv.homepage;

import android.os.Bundle;
import android.view.KeyEvent;

import com.alnolia.tv.KankanActivity;

public class MovieListActivity extends KankanActivity {
    public final void setKeyDownListener(KeyDownListener newKeyDownListener) {
        this.keyDownListener = newKeyDownListener;
    }

    public final void setKeyEventListener(KeyEventListener newKeyEventListener) {
        this.keyEventListener = newKeyEventListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(ChannelFragment.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyDownListener != null) {
            if (keyDownListener.handleKeyDown(keyCode))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs before onKeyDown in Android's key dispatch, so an event consumed here never reaches
     * keyDownListener.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyEventListener != null) {
            if (keyEventListener.handleKeyEvent(event))
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private KeyDownListener keyDownListener;
    private KeyEventListener keyEventListener;

    /**
     * Receives only the key code of key-down events; returning false falls back to the activity's
     * default handling.
     */
    interface KeyDownListener {
        boolean handleKeyDown(int keyCode);
    }

    interface KeyEventListener {
        boolean handleKeyEvent(KeyEvent event);
    }
}

/*
 * Activity that shows LoginFragment on creation; the fragment finishes it after a login.
 */
package com.alnolia.tv.user.login;

import android.os.Bundle;

import com.alnolia.tv.KankanActivity;

public class UserActivity extends KankanActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        showFragment(LoginFragment.class, null);
    }
}

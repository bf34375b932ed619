package com.alnolia.tv.player;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

final class BackgroundImageListener implements com.a.a.b.f.a {
    final PlayerActivity                activity;

    private final View view;

    BackgroundImageListener(PlayerActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void a() {

    }

    @Override
    public void b() {

    }

    @Override
    public void a(Bitmap bitmap) {
        // The bitmap is wrapped with the activity's resources so it gets the screen density. The
        // other callbacks do nothing.
        BitmapDrawable bg = new BitmapDrawable(activity.getResources(), bitmap);
        view.setBackgroundDrawable(bg);
    }

    @Override
    public void c() {

    }
}

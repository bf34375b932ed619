/*
 * Image-loader callback that, when a bitmap finishes loading, wraps it in a BitmapDrawable built
 * from the activity's resources and sets it as the background of the view given at construction.
 * Start, failure and cancellation are ignored, so the background stays unchanged in those cases.
 */
package com.alnolia.tv.player;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

final class BackgroundImageListener implements ImageLoadingListener {
    final PlayerActivity                activity;

    private final View view;

    BackgroundImageListener(PlayerActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onLoadingStarted(String imageUri, View loadedView) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
        // The loader's own loadedView argument is not used; the background goes to the view
        // supplied in the constructor.
        BitmapDrawable bg = new BitmapDrawable(activity.getResources(), bitmap);
        view.setBackgroundDrawable(bg);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View loadedView) {

    }
}

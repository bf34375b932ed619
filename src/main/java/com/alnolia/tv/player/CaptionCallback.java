/*
 * When a caption is chosen, shows the activity's caption view and points it at that caption's file
 * path. When captions are closed it hides the view, and both do nothing if the activity has no
 * caption view.
 */
package com.alnolia.tv.player;

import android.view.View;

import com.alnolia.tv.data.VideoCaption;
import com.alnolia.tv.player.caption.CaptionManager.CaptionListener;

final class CaptionCallback implements CaptionListener {

    final PlayerActivity activity;

    CaptionCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelect(VideoCaption caption) {
        if (activity.captionView != null) {
            activity.captionView.setVisibility(View.VISIBLE);
            activity.captionView.setCaptionPath(caption.path);
        }
    }

    @Override
    public void onClose() {
        if (activity.captionView != null) {
            activity.captionView.setVisibility(View.GONE);
        }
    }

}

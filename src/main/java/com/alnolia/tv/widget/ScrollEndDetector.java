/*
 * Calls the callback from onScroll whenever the last item of an AbsListView is visible. It fires
 * on every such call, so it repeats while the end stays in view, and it also fires for an empty
 * list, where 0 + 0 equals 0.
 */
package com.alnolia.tv.widget;

import android.widget.AbsListView;

public final class ScrollEndDetector implements AbsListView.OnScrollListener {

    private OnScrollEndListener callback;

    public interface OnScrollEndListener {
        void onScrollEnd();
    }

    public ScrollEndDetector(OnScrollEndListener callback) {
        this.callback = callback;
    }

    @Override public final void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            // The callback must be non-null.
            callback.onScrollEnd();
        }
    }
}

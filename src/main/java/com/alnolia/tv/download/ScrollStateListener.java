/*
 * Keeps the controller's scrolling flag in step with the list: true during a fling or touch scroll
 * and false otherwise, so IdleScrollTask skips refreshes while the list moves.
 */
package com.alnolia.tv.download;

import android.widget.AbsListView;

final class ScrollStateListener implements AbsListView.OnScrollListener {
	ScrollStateListener(final DownloadListController controller) {
		super();
		this.owner = controller;
	}

	final DownloadListController owner;

	@Override
	public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
		if ((scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL)) {
			this.owner.scrolling = true;
		} else {
			this.owner.scrolling = false;
		}
	}

	@Override
	public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
	}
}

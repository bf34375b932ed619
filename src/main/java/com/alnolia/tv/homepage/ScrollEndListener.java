/*
 * Asks the channel fragment to load more movies when scrolling reaches the end, dropping any
 * exception this throws.
 */
package com.alnolia.tv.homepage;

import com.alnolia.tv.widget.ScrollEndDetector;

final class ScrollEndListener implements ScrollEndDetector.OnScrollEndListener {
		final ChannelFragment fragment;

		ScrollEndListener(ChannelFragment channel) {
			fragment = channel;
		}

		@Override
		public void onScrollEnd() {
			try {
				fragment.loadMoreIfNeeded();
			} catch (Exception e) {
			}
		}
	}

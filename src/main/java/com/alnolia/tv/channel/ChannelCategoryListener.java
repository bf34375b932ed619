/*
 * Stores each loaded category array in the static field HomeChannelFragment.categories, shared by
 * all fragment instances.
 */
package com.alnolia.tv.channel;

import com.alnolia.tv.data.Category;

final class ChannelCategoryListener implements CategoryLoadTask.CategoryCallback {
	final HomeChannelFragment fragment;

	ChannelCategoryListener(HomeChannelFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onCategoriesLoaded(Category[] categories) {
		HomeChannelFragment.categories = categories;
	}
}

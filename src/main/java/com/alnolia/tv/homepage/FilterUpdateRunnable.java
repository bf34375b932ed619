/*
 * Copies the category's genre filter into the fragment's nav state. The selected nav index comes
 * from the filter's current index, and the filter's values replace navItems before the nav adapter
 * is notified.
 */
package com.alnolia.tv.homepage;

import com.alnolia.tv.data.Filter;

import java.util.ArrayList;

final class FilterUpdateRunnable implements Runnable {
		final ChannelFragment fragment;

		FilterUpdateRunnable(ChannelFragment channel) {
			fragment = channel;
		}

		public void run() {
			if (fragment.category == null || fragment.category.filters == null
					|| fragment.category.filters.length <= 0) {
				return;
			}

			if (fragment.navItems == null) {
				fragment.navItems = new ArrayList<Filter.NamedValue>();
			}

			// 子Filter的变化
			for (Filter filter : fragment.category.filters) {
				// 统计频道
				if ("genre".equals(filter.name)) {
					// If several filters are named genre, the last one wins. An empty value list
					// still updates the index but keeps the old items.
					fragment.selectedNavIndex = filter.getCurrentIndex();
					Filter.NamedValue[] nameValues = filter.values;
					if (nameValues != null && nameValues.length > 0) {
						fragment.navItems.clear();
						for (Filter.NamedValue namedV : nameValues) {
							fragment.navItems.add(namedV);
						}
						fragment.navAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

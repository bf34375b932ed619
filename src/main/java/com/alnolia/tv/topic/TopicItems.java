/*
 * Holds a topic's movies as indexed entries, plus a scroll position that TopicFragment resets to 0
 * at scroll start.
 */
package com.alnolia.tv.topic;

import com.alnolia.tv.data.Movie;

import java.util.ArrayList;
import java.util.List;

public final class TopicItems {

	public TopicItems() {
		this.entries = new ArrayList<TopicEntry>();
	}

	// 滚动位置
	int scrollPosition = 0;

	private final int pageSize = 6;
	
	/**
	 * 每个图标的相应的数据
	 */
	List<TopicItems.TopicEntry> entries;

	final class TopicEntry {
		Movie movie;
		int index;
	}
}

/*
 * Backs a list view with the downloaded items of one download group, picked by groupId.
 * updateTasks regroups a fresh task list through DownloadGroup.findGroup, adopts that group's item
 * list and works out whether more episodes exist than are downloaded. getView binds each item into
 * a reused DownloadVideoView along with the play-record DAO and the selection state kept by
 * BaseDownloadAdapter. The episode count comes from the list given to setEpisodeList once one is
 * set, otherwise from the group.
 */
package com.alnolia.tv.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.tv.util.Logger;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.download.DownloadGroup.Item;

import java.util.List;

/**
 * 下载任务列表适配器
 * 
 */
public final class DownloadListAdapter extends BaseDownloadAdapter {
	public static final Logger LOGGER = Logger.getLogger(DownloadTaskAdapter.class);
    private static final int itemViewType = 1;
	private static final int emptyViewType = 0;
	private List<Item> items;
	private int groupId;
	public DownloadGroup currentGroup;
	/**
	 * True when the episode total exceeds the number of downloaded items; getView leaves the
	 * trailing empty-type cell visible only while this holds.
	 */
	private boolean hasMore;
	private EpisodeList episodeList;
	private Context context;
	private LocalPlayRecordDao playRecordDao;

	@Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}

	public final void updateTasks(List<TaskInfo> tasks) {

		if (tasks != null) {
			 // 更新任务数据时，先清除所有数据
			items.clear();
			// Drops the old contents before regrouping; when findGroup returns null the list stays
			// empty and the view is refreshed to match.
			currentGroup = DownloadGroup.findGroup(context, tasks, groupId);
			if (currentGroup != null) {
				// From here the adapter holds the group's own list, so removeItems also shrinks
				// currentGroup.items.
				items = currentGroup.items;
				// With an episode list of 20 episodes and 12 downloaded items, 20 > 12 makes
				// hasMore true; without an episode list the group's episodeSize is compared
				// instead.
				hasMore = episodeList == null? currentGroup.episodeSize > items
						.size()
						: episodeList.episodes.length > items.size();
			}

			// 刷新视图
			notifyDataSetChanged();
		}
	}
	public DownloadListAdapter(AbsListView view, List<Item> items,
			int groupId, LocalPlayRecordDao playRecordDao) {
		super(view);

		this.context = view.getContext();
		this.items = items;
		this.groupId = groupId;
		this.playRecordDao = playRecordDao;
	}

	@Override
	public final int getCount() {

		return items.size();
	}

	public final Item getItemAt(int position) {

		// A position equal to the item count maps to no item, and null is handed to bind for that
		// cell.
		return position == items.size() || items == null ? null : items
				.get(position);
	}

	@Override
	public final long getItemId(int position) {

		return position;
	}

	@Override
	public final int getItemViewType(int position) {

		// Both an empty list and the position just past the last item count as the empty type,
		// which getView may hide.
		return (position == items.size() || items.size() == 0) ? emptyViewType
				: itemViewType;
	}

	@Override
	public final int getViewTypeCount() {

		return 2;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		View view;
		if (convertView == null) {
			view = new DownloadVideoView(context);
		} else {
			view = convertView;
		}
		DownloadVideoView downloadVideoView = (DownloadVideoView) view;
		downloadVideoView.bind(getItemAt(position), playRecordDao);
		// 以下代码保证最后一行默认不可见
		if (hasMore || getItemViewType(position) != emptyViewType) {
		} else {
			// Only empty-type cells are hidden, and only when no further episodes are expected.
			view.setVisibility(View.INVISIBLE);
		}
		downloadVideoView.setSelectionActive(selectionMode);
		// Checked state is read from the list view, so it follows the view's choice mode rather
		// than the items.
		downloadVideoView.setCheckedState(listView.isItemChecked(position));
		return view;
	}

	/**
	 * 删除下载组数据
	 * 
	 * @param list
	 */
	 public final void removeItems(List<Item> list) {
		items.removeAll(list);

		notifyDataSetChanged();
	}

	/**
	 * 更新剧集列表缓存数据
	 * @param episodeList
	 */
	public final void setEpisodeList(EpisodeList episodeList) {
		this.episodeList = episodeList;
	}
}

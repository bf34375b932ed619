/*
 * Groups download tasks by the video they belong to, pairing each task with its stored video info,
 * and keeps a static in-memory cache of those infos keyed by partId that is filled from the DAO.
 * groupTasks parses a partId from each task key and looks up its video id and info in the cache.
 * It builds one group per video id, with items ordered by info.getIndex(), adds one item-less
 * group for each placeholder info (partId at or below -10000), and sorts every group newest first.
 * removeItems deletes entries from both DAO and cache, and saveVideoInfo drops a placeholder once
 * a real info for the same video is saved.
 */
package com.alnolia.tv.download;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.data.local.DownloadVideoInfoDao;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.util.EpisodeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class DownloadGroup {
	/**
	 * partId is copied from the info found for the group's first task, or from a placeholder;
	 * videoId is the grouping key and is -2 for tasks whose partId has no cached info.
	 */
	public int partId, videoId;
	/**
	 * Copied from the first task's cached info when a group is created; they stay 0 when there is
	 * none.
	 */
	public int type, displayType, productId, episodeSize;
	public String title, posterUrl;
	/**
	 * Sort key for groupTasks, which orders groups by descending createdAt; 1 for the -2 group and
	 * 2 for other groups without info, so both sort after any group with a larger timestamp.
	 */
	public long createdAt;
	
	/**
	 * Pairs a download task with its cached video info; info is null when the cache has no entry
	 * for the task's partId.
	 */
	public static final class Item {
		public TaskInfo task;
		public DownloadVideoInfo info;
		public Item(TaskInfo task, DownloadVideoInfo info) {
			super();
			this.task = task;
			this.info = info;
		}
	}
	
	/**
	 * Created lazily by getDao and then reused; removeItems reads this field directly, so getDao
	 * must have run earlier, as it does through loadCache or saveVideoInfo.
	 */
	private static DownloadVideoInfoDao videoInfoDao;
	public ArrayList<Item> items = new ArrayList<Item>();
	
	private static DownloadVideoInfoDao getDao(Context ctx) {
		if (videoInfoDao == null) videoInfoDao = new DownloadVideoInfoDao(ctx);
		return videoInfoDao;
	}
	
	/**
	 * Shared by all groups; keys at or below -10000 hold placeholder infos, and an empty cache
	 * counts as not loaded, so findVideoId and groupTasks reload it.
	 */
	private static final SparseArray<DownloadVideoInfo> videoInfoCache = new SparseArray<DownloadVideoInfo>();
	/**
	 * Clears the cache and refills it from every DAO row, turning each non-empty snap name into a
	 * full thumbnail image URL with the 200x150 size tag.
	 */
	public static void loadCache(Context context) {
		videoInfoCache.clear();
		DownloadVideoInfoDao dao = getDao(context);
		for(DownloadVideoInfo info : dao.findAll()) {
			if (info.snap != null && !info.snap.equals("")) {
				info.snap = String.format(Locale.US, "http://images.movie.example/submovie_img/%s%s.jpg", info.snap , "200x150");
			}
			// A later row with the same partId overwrites an earlier one.
			videoInfoCache.put(info.partId, info);
		}
	}
	
	public static void removeGroup(Activity act, DownloadGroup group) {
		/** 从数据库和缓存中删除 */
		DownloadVideoInfoDao dao = getDao(act);
		// Deletes every stored row of the video, but only the cache entry under the group's partId
		// leaves the cache here.
		dao.deleteBy("videoId", Integer.toString(group.videoId));
		videoInfoCache.remove(group.partId);
	}
	
	public static void saveVideoInfo(Context context, DownloadVideoInfo info) {
		// Null info or context returns without doing anything.
		if (info == null || context == null) return;
		
		/* find faked video info */
		{
			// Removes the first cached placeholder of the same video; the break right after remove
			// is needed because removing shifts the SparseArray indices while size was read before
			// the loop.
			final int size = videoInfoCache.size();
			for (int i = 0; i < size; i++) {
				DownloadVideoInfo tmp = videoInfoCache.valueAt(i);
				if (tmp.partId < (-10000) && tmp.videoId == info.videoId) {
					videoInfoCache.remove(tmp.partId);
					break; // found!
				}
			}
		}
		
		// The DAO insert runs before snap is rewritten, and loadCache expands snap again whenever
		// it reads rows.
		getDao(context).insert(info);
		if (info.snap != null && !info.snap.equals("")) {
			info.snap = String.format(Locale.US, "http://images.movie.example/submovie_img/%s%s.jpg", info.snap, "200x150");
		}
		// Replaces any earlier cache entry with the same partId.
		videoInfoCache.put(info.partId, info);
		
		/* 如果已经有真实的video info，那么删除虚拟的video info */
		getDao(context).delete("videoId=? AND partId<=?", new String[] { Integer.toString(info.videoId), Integer.toString(-10000) });
	}
	
	/**
	 * Loads the cache if it is empty and maps a partId to its videoId; returns -2 when no info is
	 * cached, for example for the -1 that parseVideoId returns on failure.
	 */
	private static int findVideoId(int partId, Context context) {
		if (videoInfoCache.size() <= 0) loadCache(context);
		
		DownloadVideoInfo info = videoInfoCache.get(partId);
		if (info != null) {
			return info.videoId;
		} else {
			return -2; // 其他, 没有该part信息
		}
	}
	
	/**
	 * Parses the text before the first underscore of the task key as an int, which callers use as
	 * the partId: key "123_4" gives 123. A missing or non-numeric key is caught and gives -1.
	 */
	private static int parseVideoId(TaskInfo task) {
		int videoId = -1;
		try {
			String s = task.key;
			videoId = Integer.parseInt(s.split("_")[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return videoId;
	}
	
	public static List<DownloadGroup> groupTasks(List<TaskInfo> tasks, Context context) {
		SparseArray<DownloadGroup> groups = new SparseArray<DownloadGroup>();
		List<DownloadGroup> groupsList = new ArrayList<DownloadGroup>();
		
		/* 首先生成 groups, 同一个video为同一个组 */
		for(TaskInfo task : tasks) {
			// The number parsed from the key is used as the partId for every cache lookup in this
			// loop.
			final int partId = parseVideoId(task);
			final int videoId = findVideoId(partId, context);
			final String title = task.name;
			
			if (videoInfoCache.size() <= 0) loadCache(context);
			DownloadVideoInfo found = videoInfoCache.get(partId);
			// The display title comes from the cached info if present, else "其他" for the -2 group,
			// else is extracted from the task name.
			String displayTitle = null;
			if (found != null) {
				displayTitle = found.title;
			} else if (videoId == -2) {
				displayTitle = "其他";
			} else {
				displayTitle = EpisodeUtil.extractTitle(title);
			}
			
			// Only the first task of a video creates its group and fixes title, poster and
			// metadata; later tasks only add items.
			DownloadGroup group = groups.get(videoId);
			if (group == null) {
				group = new DownloadGroup();
				group.videoId = videoId;
				groups.put(videoId, group);
				
				group.title = displayTitle;
				
				if (videoInfoCache.size() <= 0) loadCache(context);
				found = videoInfoCache.get(partId);
				// An empty or missing poster becomes null; otherwise it is converted with
				// Movie.getPosterUrl using the info's type.
				group.posterUrl = found != null ? found.poster : null;
				if (group.posterUrl != null && !group.posterUrl.equals("")) {
					group.posterUrl = Movie.getPosterUrl(group.posterUrl, found.type);
				} else {
					group.posterUrl = null;
				}
				
				found = videoInfoCache.get(partId);
				if (found != null) {
					group.partId = found.partId;
					group.type = found.type;
					group.displayType = found.displayType;
					group.productId = found.productId;
					group.episodeSize = found.episodeSize;
					group.createdAt = found.createdAt;
				} else if (group.videoId == -2) {
					/* 如果是其他，那么最下面显示 */
					group.createdAt = 1L;
				} else {
					group.createdAt = 2L;
				}
			}
			
			Item newItem = new Item(task, videoInfoCache.get(partId));
			final int itemCount = group.items.size();
			// The first item, or an item without info, is appended; otherwise it goes before the
			// first existing item with a larger index, or at the end. Indexes [1,3] plus 2 give
			// [1,2,3]; plus 5 give [1,3,5].
			if (itemCount <= 0 || newItem.info == null) {
				group.items.add(newItem); // 添加到末尾
			} else {
				// 当前组不空无论如何都会至少插入一个
				for (int itemi = 0; itemi < itemCount; itemi++) {
					int newItemIndex = newItem.info.getIndex();
					int oldItemIndex = group.items.get(itemi).info.getIndex();
					if (oldItemIndex > newItemIndex) {
						group.items.add(itemi, newItem);
						break;
					} else if (itemi == itemCount - 1) {
						// 遍历到最后一个，解释从小到大都没有找到，即新任务目标更大，添加到最后
						group.items.add(newItem);
					}
				}
				
				DownloadVideoInfo newItemInfo = newItem.info;
				// The group ends up with the oldest createdAt among the added items that have
				// info.
				if (newItemInfo.createdAt < group.createdAt) {
					group.createdAt = newItemInfo.createdAt;
				}
			}
		}
		
		// valueAt walks the groups in ascending videoId order; the final order comes from the sort
		// below.
		for (int i = 0; i < groups.size(); i++) {
			DownloadGroup group = groups.valueAt(i);
			groupsList.add(group);
		}
		
		// Each placeholder becomes a group with no items. Its poster is used as stored because
		// removeItems saved the group's already converted posterUrl.
		for (int i = 0; i < videoInfoCache.size(); i++) {
			int partId = videoInfoCache.keyAt(i);
			if (partId <= (-10000)) {
				DownloadVideoInfo info = videoInfoCache.get(partId);
				if (info != null) {
					DownloadGroup group = new DownloadGroup();
					group.posterUrl = info.poster;
					group.videoId = info.videoId;
					group.title = info.title;
					group.partId = info.partId;
					group.episodeSize = info.episodeSize;
					group.createdAt = info.createdAt;
					groupsList.add(group);
				}
			}
		}
		
		/* 按照从新到老排序 */
		Collections.sort(groupsList, new Comparator<DownloadGroup>() {
			// Newest first; equal createdAt values keep their list order because Collections.sort
			// is stable.
			@Override
			public int compare(DownloadGroup lhs, DownloadGroup rhs) {
				if (lhs.createdAt > rhs.createdAt) {
					return -1;
				} else if (lhs.createdAt < rhs.createdAt) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		
		return groupsList;
	}
	
	public static DownloadGroup findGroup(Context context, List<TaskInfo> tasks, int videoId) {
		// Regroups all tasks on every call and returns the first group with the given videoId, or
		// null.
		Iterator<DownloadGroup> iterator = groupTasks(tasks, context).iterator();
		while (iterator.hasNext()) {
			DownloadGroup group = iterator.next();
			if (group.videoId == videoId) {
				return group;
			}
		}
		return null;
	}
	
	/**
	 * Returns the speed of the last running (state 1) task, or 0 if none.
	 */
	public int getRunningSpeed() {
		int speed = 0;
		for(Item taskItem: items) {
			TaskInfo task = taskItem.task;
			if (task.state == 1) {
				speed = task.speed;
			}
		}
		return speed;
	}
	
	/**
	 * Returns the state whose mapTypeOrder rank is lowest, with earlier items winning ties: states
	 * [3,0,1] rank 6,2,1 and give 1. With no items it returns 3.
	 */
	public int getBestType() {
		// State 3 (finished) ranks last in mapTypeOrder, so any other task state replaces it.
		int best = 3; // initial with a pretty big type number
		for(Item item : items) {
			if (mapTypeOrder(item.task.state) < mapTypeOrder(best)) {
				best = item.task.state;
			}
		}
		return best;
	}
	
	/**
	 * Ranks task states for getBestType: 1→1, 0→2, 2→3, 4→4, any other value→5, 3→6.
	 */
	private static int mapTypeOrder(int oldType) {
		int orderedType = 0;
		switch (oldType) {
		case 1:
			orderedType = 1;
			break;
		case 0:
			orderedType = 2;
			break;
		case 2:
			orderedType = 3;
			break;
		case 4:
			orderedType = 4;
			break;
		case 3:
			orderedType = 6;
			break;
		default:
			orderedType = 5;
			break;
		}
		return orderedType;
	}
	
	/**
	 * 通过传入的 Task 来计算视频 id
	 * 
	 * @param context
	 * @param task
	 * @return -2: 表示计算失败
	 */
	public static int getVideoIdForTask(Context context, TaskInfo task) {
		return findVideoId(parseVideoId(task), context);
	}
	
	/**
	 * 删除 items 列表中的所有 item， 同时清理 cache 和 dao 中的内容
	 * 
	 * @param items
	 * @return 始终返回 false
	 */
	public final boolean removeItems(List<DownloadGroup.Item> items) {
		// Removes each item from this group by reference, since Item does not override equals;
		// items with info also lose their DAO row and cache entry by partId.
		for (DownloadGroup.Item taskItem : items) {
			if (taskItem.info != null) {
				// 从数据库中删除一条
				videoInfoDao.deleteBy("partId", Integer.toString(taskItem.info.partId));
				// 清除缓存
				videoInfoCache.remove(taskItem.info.partId);
			}
			
			// 从集合中移除
			this.items.remove(taskItem);
		}
		
		// A placeholder is inserted only when the group is now empty, its videoId is positive (so
		// never for the -2 group) and displayType is non-zero.
		if (this.items.size() == 0 && videoId > 0 && displayType != 0) {
			/**
			 * 找到最大最小的负数
			 */
			int maxNegative = -10000;
			int minNegative = -10000;
			
			SparseArray<DownloadVideoInfo> cache = videoInfoCache;
			for (int i = 0, cacheSize = cache.size(); i < cacheSize; i++) {
				int partId = cache.keyAt(i);
				if (partId <= (-10000)) {
					if (partId > maxNegative) {
						maxNegative = partId;
					}
					if (partId < minNegative) {
						minNegative = partId;
					}
				}
			}
			
			// 取下一个虚拟 partId
			int randomNextId = -10000;
			// Cached placeholders -10001 and -10003 leave maxNegative at -10000 and minNegative at
			// -10003, so the next id is -10004; with none cached the id is -10001.
			if (maxNegative < (-10000)) {
				randomNextId = maxNegative + 1;
			} else {
				randomNextId = minNegative - 1;
			}
			// 该组下没有剩余任务，插入一个虚拟的 video info，使该影片组仍能显示在列表中
			DownloadVideoInfo newItem = new DownloadVideoInfo(
					randomNextId, videoId, "", title, type, displayType, productId, 0, 0, "", episodeSize, 0);
			// Copying poster and createdAt lets groupTasks show the placeholder group with the
			// same image and sort position.
			newItem.poster = posterUrl;
			newItem.createdAt = createdAt;
			
			videoInfoCache.put(randomNextId, newItem);
			videoInfoDao.insert(newItem);
			// The method returns false on both paths.
			return false;
		}
		
		return false;
	}
}

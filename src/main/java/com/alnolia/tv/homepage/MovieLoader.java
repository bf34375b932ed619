/*
 * Pages movies into a MovieAdapter for one category. It keeps per-filter caches of loaded movies,
 * total pages, totals and how far the adapter was filled. loadMovies either replays a cached list
 * or starts a MovieLoadTask on a shared pool. When data is ready the handler gets what 0, or what
 * 1 with arg1 101 for an empty category or 102 when the result or its items are null. refresh then
 * moves the next slice of movies into the adapter.
 */
package com.alnolia.tv.homepage;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.data.MovieList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 影片加载控制器。
 * 处理影片加载逻辑，管理缓存，负责视图层的更新
 */
public class MovieLoader {
	private static final Logger logger = Logger.getLogger(MovieLoader.class);

	/**
	 * A static cached pool shared by every loader, so tasks run in parallel instead of on
	 * AsyncTask's default serial executor.
	 */
	public static final Executor executor = Executors.newCachedThreadPool();

	private MovieLoadTask loadTask;

	/** 影片列表 */
	private List<Movie> movies;
	/** 按Filter分类的影片缓存 */
	private SparseArray<List<Movie>> moviesByFilter;
	/** 按分类占用页码数缓存 */
	private SparseIntArray totalPagesByFilter;
	/** 按分类定位缓存 */
	private SparseIntArray positionByFilter;
	/** 按分类影片总数缓存 */
	private SparseIntArray totalCountByFilter;

	/** 影片总数 */
	private int totalCount;

	/** 数据适配器 */
	private BaseAdapter adapter;

	/** 页码 */
	private int pageIndex;

	/** 是否正在加载影片 */
	private boolean loading;
	/** 是否来自缓存 */
	private boolean fromCache;
	/** 起始索引 */
	private int startIndex;
	/** 结束索引 */
	private int endIndex;
	/** 影片类型 */
	private int filterType;

	/** 分页设置 */
	private int pageSize, columnCount;
	/** 排序 */
	private String sortOrder;

	/** 顶层句柄 */
	private Handler handler;
	/** 是否刷新 */
	private boolean refresh;
	
	private MovieList movieList;

	/**
	 * @param adapter
	 *            数据适配器
	 * @param handler
	 *            顶层句柄
	 * @param sortOrder
	 *            影片排序
	 */
	public MovieLoader(BaseAdapter adapter, Handler handler, String sortOrder) {
		this.adapter = adapter;
		this.handler = handler;

		loading = false;
		movies = new ArrayList<Movie>();
		moviesByFilter = new SparseArray<List<Movie>>();
		totalPagesByFilter = new SparseIntArray();
		positionByFilter = new SparseIntArray();
		totalCountByFilter = new SparseIntArray();
		startIndex = 0;
		endIndex = 0;
		totalCount = 0;

		// Pages hold 40 movies, and rows hold 3 until setColumnCount changes it.
		pageSize = 40;
		columnCount = 3;

		this.sortOrder = sortOrder;
	}

	public final void setColumnCount(int count) {
		columnCount = count;
	}

	public final int getTotalPages() {
		return totalPagesByFilter.get(filterType);
	}

	public final int getItemCount() {
		return totalCount;
	}

	public final void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	// 最后一个完整行的末尾索引；已全部加载时为最后一个影片的索引
	public final int getLastIndex() {
		int size = movies.size();
		// With 40 movies held, 100 in total and 3 columns, this gives 40 - 1 - 1 = 38, the end of
		// the 13th full row. Once all 100 are held it gives 99.
		int index = size == totalCount ? totalCount - 1 : size - size % columnCount - 1;
		return index;
	}

	/**
	 * 是否正在加载影片
	 * @return 
	 */
	public final boolean isLoading() {
		return loading;
	}

	public final void loadMovies(Category category, int filterType, boolean reset, boolean refresh) {
		logger.debug("start to load movies. filterType={}", Integer.valueOf(filterType));
		
		this.filterType = filterType;
		this.refresh = refresh;
		loading = true;

		// A reset with a cached list and no refresh replays that list. The running task is
		// cancelled so it cannot add stale movies, totalCount and endIndex come back from the
		// caches, and the handler is told at once. A refresh clears the cached lists of every
		// filter, not just this one.
		if (reset) {
			movies.clear();
			((MovieAdapter) adapter).clearMovies();

			List<Movie> list = moviesByFilter.get(filterType);
			if (list == null || refresh) {
				logger.info("no movie in cache.");
				endIndex = 0;
				fromCache = false;
				totalCount = 0;

				if (refresh) {
					moviesByFilter.clear();
				}

				startLoad(category);
			} else {
				logger.debug("there are movies in cache. size={}", Integer.valueOf(list.size()));
				endIndex = positionByFilter.get(filterType);
				fromCache = true;
				cancelLoad();
				totalCount = totalCountByFilter.get(filterType);

				movies.addAll(list);

				if (handler != null) {
					if (list.size() > 0) {
						handler.sendEmptyMessage(0);
					} else {
						Message msg = handler.obtainMessage(1, 101, -1);
						handler.sendMessage(msg);
					}
				}
			}
		} else {
			logger.info("load more.");
			// Without a reset, the next page is appended to the movies already held.
			fromCache = false;
			startLoad(category);
		}
	}

	private void startLoad(Category category) {
		cancelLoad();
		loadTask = new MovieLoadTask();
		loadTask.executeOnExecutor(executor, category);
	}

	public final void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Acts only while loading is true, then clears it, so a repeat call does nothing until the
	 * posted Runnable sets it again. With pageSize 40, 3 columns and 100 movies in total, a first
	 * page of 40 gives the slice 0..40, and after the second page 80 movies give 40..80. If only
	 * 50 were held after 40, the slice would end at 50 - 50 % 3 = 48, and holding all 100 ends it
	 * at 100.
	 */
	public final void refresh(final String listTitle) {
		logger.info("update movie list.");
		int totalSize = movies.size();
		if (totalSize == 0 || !loading) {
			logger.info("totalCount is 0 or hasn't finished updating list.");
			return;
		}
		loading = false;

		// Cached data is added from the top, up to the endIndex restored from positionByFilter.
		if (fromCache) {
			startIndex = 0;
		} else {
			startIndex = endIndex;
			endIndex = startIndex + pageSize;
			if (endIndex > totalSize) {
				endIndex = totalSize - totalSize % columnCount;
			}
			if (totalSize == totalCount) {
				endIndex = totalSize;
			}
			// Saved so a later cached replay stops at the same place.
			positionByFilter.put(filterType, endIndex);
		}
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (adapter != null && startIndex <= endIndex) {
						((MovieAdapter) adapter).addMovies(movies.subList(startIndex, endIndex), listTitle);
					}
					loading = true;
				}
			});
		}
	}

	private final class MovieLoadTask extends AsyncTask<Category, Void, MovieList> {
		
		@Override
		protected MovieList doInBackground(Category... params) {
			Category category = params[0];
			// setPageIndex must have set a page of 1 or more, and the category must be non-null,
			// before the task starts.
			if (category == null || pageIndex <= 0) {
				throw new IllegalArgumentException("category is null or mPageIndex is out of bounds.");
			}
			MovieList result = DataProxy.getInstance().getMovies(category, pageIndex, sortOrder);
			return result;
		}

		@Override
		protected void onPostExecute(MovieList result) {
			if (!isCancelled()) {
				logger.info("load movie complete.");
				movieList = result;
				int resultCode = 100;// 100 初始值
				if (movieList != null) {
					// A reply with no totals but with items counts as one page: 12 items give
					// totalItems 12, itemsPerPage 12, page 1 of 1.
					if (movieList.totalItems == 0 && movieList.items != null) {
						movieList.totalItems = movieList.items.length;
						movieList.itemsPerPage = movieList.totalItems;
						movieList.pageIndex = 1;
						movieList.totalPages = 1;
					}

					totalCount = movieList.totalItems;
					totalPagesByFilter.put(filterType, movieList.totalPages);
					totalCountByFilter.put(filterType, totalCount);
					if (movieList.items != null) {
						List<Movie> dataModify = Arrays.asList(movieList.items);
						movies.addAll(dataModify);
						// The cache gets a copy of everything loaded so far for this filter, so
						// later appends to movies do not change it.
						List<Movie> list = new ArrayList<Movie>();
						list.addAll(movies);
						moviesByFilter.put(filterType, list);
						if (movieList.items.length == 0) {
							resultCode = 101;// 当前分类影片为空
							logger.info("no movie.");
						}
					} else {
						logger.warn("network error.");
						resultCode = 102;
					}
				} else {
					logger.warn("network error.");
					resultCode = 102;
				}

				if (handler != null) {// obtain处理的结果
					if (resultCode == 100) {
						handler.sendEmptyMessage(0);
					} else {
						Message msg = handler.obtainMessage(1, resultCode, -1);
						handler.sendMessage(msg);
					}
				}
			}
		}
	}
}

/*
 * Loads a category by id off the main thread through DataProxy and hands it to the callback on the
 * main thread, unless the task was cancelled.
 */
package com.alnolia.tv.homepage;

import android.os.AsyncTask;

import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.DataProxy;

/**
 * 加载频道
 */
public final class CategoryLoadTask extends AsyncTask<String, Void, Category> {

	private CategoryCallback listener;

	public CategoryLoadTask(CategoryCallback currentCategory) {
		this.listener = currentCategory;
	}

	@Override
	protected Category doInBackground(String... args) {
		// execute must be given at least one argument, the category id.
		String cid = args[0];
		Category category = DataProxy.getInstance().getCategory(cid);
		return category;
	}

	/**
	 * 频道加载完成后的回调
	 */
	public interface CategoryCallback {
		void onCategoryLoaded(Category category);
		
	}

	@Override
	protected void onPostExecute(Category result) {
		if (!isCancelled()) {
			listener.onCategoryLoaded(result);
		}
	}
}

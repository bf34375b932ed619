/*
 * Loads one Category per filter off the main thread and hands the array, in filter order, to the
 * callback on the main thread unless the task was cancelled. Each filter's value becomes a
 * category URL fetched through the shared DataProxy.
 */
package com.alnolia.tv.channel;

import android.os.AsyncTask;

import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Filter;

public final class CategoryLoadTask extends AsyncTask<Filter.NamedValue[], Void, Category[]> {

	public interface CategoryCallback {
		void onCategoriesLoaded(Category[] categories);
	}

	private CategoryCallback callback;

	public CategoryLoadTask(CategoryCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Category[] doInBackground(Filter.NamedValue[]... params) {
		Filter.NamedValue[] filters = params[0];
		// A null or empty filter array gives a null result, which the callback still receives.
		if (filters != null && filters.length > 0) {
			final Category[] categories = new Category[filters.length];
			for (int i = 0; i < filters.length; i++) {
				categories[i] = DataProxy.getInstance().getCategory(DataProxy.getCategoryUrl(filters[i].value));
			}
			return categories;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Category[] result) {
		if (!isCancelled()) {
			callback.onCategoriesLoaded(result);
		}
	}
}

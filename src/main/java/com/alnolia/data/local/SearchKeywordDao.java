/*
 * Adds a lookup of a SearchKeyword row by its keyword column to the generic BaseDao.
 */
package com.alnolia.data.local;

import android.content.Context;

public class SearchKeywordDao extends BaseDao<SearchKeyword> {
	
	public SearchKeywordDao(Context context) {
		super(context, SearchKeyword.class);
	}
	
	public SearchKeyword findByKeyword(String keyword) {
		return findBy("keyword", keyword);
	}
}

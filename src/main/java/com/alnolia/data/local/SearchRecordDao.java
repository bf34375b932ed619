/*
 * Passes a limit of 5 to BaseDao for the search history and finds rows by their record text.
 */
package com.alnolia.data.local;

import android.content.Context;

public class SearchRecordDao extends BaseDao<SearchRecord> {
	private static final int MAX_COUNT = 5;
	public SearchRecordDao(Context context) {
		super(context, SearchRecord.class, MAX_COUNT);
	}
	
	public SearchRecord findByRecord(String record) {
		return findBy("record", record);
	}
}

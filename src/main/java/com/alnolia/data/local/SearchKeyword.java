/*
 * Single-keyword search entry whose table is emptied whenever KankanDatabaseHelper.close runs.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class SearchKeyword extends BaseInfo {

	@DbField(isNull = false, type = DataType.TEXT)
	public String keyword;
	
	public SearchKeyword() {}
	
	@Override
	public String toString() {
		return "[keyword=" + keyword + "]";
	}
}

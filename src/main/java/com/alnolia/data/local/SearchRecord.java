/*
 * Search history entry holding one text record; unlike SearchKeyword, its table survives the
 * helper's close.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class SearchRecord extends BaseInfo {

	@DbField(isNull = false, type = DataType.TEXT)
	public String record;
	
	public SearchRecord() {
		
	}
	@Override
	public String toString() {
		return "[record=" + record + "]";
	}
}

/*
 * Search result text linked to a keyword through the search_keyword_id column; it is cleared
 * together with SearchKeyword when the helper closes.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class SearchResult extends BaseInfo {
	@DbField(isNull = false, name = "search_keyword_id", type = DataType.INTEGER)
	public long searchKeywordId;
	@DbField(isNull = false, type = DataType.TEXT)
	public String content;
		
	@Override
	public String toString() {
		return "[content=" + content + 
				" keyId=" + searchKeywordId + "]";
	}
}

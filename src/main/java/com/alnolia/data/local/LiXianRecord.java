/*
 * Offline-cache record that pairs a user id and a gcid with a movietiming value. The COLUMN_
 * constants are shared with LiXianRecordDao queries, so the annotations and the lookups use the
 * same column names.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

/**
 * 离线缓存数据实体类.
 */
public class LiXianRecord extends BaseInfo {
	
	public static final int INVALID_PART_INDEX = -1;
	
	public static final String COLUMN_USER_ID = "userid";
	public static final String COLUMN_GCID = "gcid";
	public static final String COLUMN_TIMING = "movietiming";
	
	@DbField(type = DataType.TEXT, isNull = false, name = COLUMN_USER_ID)
	public String userid;
	
	@DbField(type = DataType.TEXT, isNull = false, name = COLUMN_GCID)
	public String gcid;
	
	@DbField(type = DataType.INTEGER, isNull = false, name = COLUMN_TIMING)
	public int movietiming;
}

/*
 * Looks up and upserts LiXianRecord rows by their user id and gcid pair.
 */
package com.alnolia.data.local;

import android.content.Context;

public class LiXianRecordDao extends BaseDao<LiXianRecord>{
	
	public LiXianRecordDao(Context context) {
		super(context, LiXianRecord.class);
	}
	
	/**
	 * 根据用户userid和gcid查询播放记录.
	 */
	public LiXianRecord findRecordByUserIdGcid(String userid, String gcid) {
		// Both arrays list the user id first and the gcid second, so their positions line up.
		final String[] columns = { LiXianRecord.COLUMN_USER_ID, LiXianRecord.COLUMN_GCID };
		final String[] values = { userid, gcid };
		return findBy(columns, values);
	}
	
	/**
	 * 更新播放纪录.
	 */
	public boolean updateRecord(String userid, String gcid, int movietiming) {
		// Inserts a full row when the pair is new and otherwise changes only movietiming. It
		// returns true on both paths without checking the write.
		LiXianRecord record = findRecordByUserIdGcid(userid, gcid);
		if (null == record) {
			record = new LiXianRecord();
			record.userid = userid;
			record.gcid = gcid;
			record.movietiming = movietiming;
			insert(record);
		} else {
			record.movietiming = movietiming;
			update(record);
		}
		return true;
	}
}

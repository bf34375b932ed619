/*
 * Play history queries: deletion by movie and online flag, a last record that prefers online
 * entries, and a count of offline rows.
 */
package com.alnolia.data.local;

import android.content.Context;

import java.util.List;

public class PlayRecordDao extends BaseRecordDao<PlayRecord> {
	public PlayRecordDao(Context context) {
		super(context, PlayRecord.class, "playtime");
	}

	public void delete(int movieId, int isOnline) {
		String whereClause = "movieid=? and isOnline=?";
		String[] whereArgs = {
				String.valueOf(movieId),
				String.valueOf(isOnline)
		};
		delete(whereClause, whereArgs);
	}

	@Override
	public PlayRecord last() {

		PlayRecord record = null;
		// Prefers the online record with the greatest playtime and falls back to the base class
		// choice only when no online record exists.
		final String selection = "isOnline=?";
		final String[] selectionArgs = { "1"};
		String orderBy = "`playtime` DESC";
		List<PlayRecord> datas = find(selection,selectionArgs,null,null,orderBy);
		if(!datas.isEmpty()) {
			record = datas.get(0);
		}
		if(record == null)
		{
			return super.last();
		}
		return record;
	}
	
	public void deleteAll(){
		delete("", null);
	}
	
	public int getOfflineRecordCount() {
		// SQLite column names ignore case, so isonline matches the isOnline column; a null list
		// counts as 0.
		final List<PlayRecord> records = findListBy("isonline", "0");
		return null != records ? records.size() : 0;
	}
}

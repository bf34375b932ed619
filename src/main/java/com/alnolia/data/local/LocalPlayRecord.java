/*
 * Playback position of a local file, which LocalPlayRecordDao looks up by path.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

/**
 * 本地播放纪录数据实体类.
 */
public class LocalPlayRecord extends BaseInfo {
	@DbField(isNull = false, type = DataType.TEXT)
	public String name;
	@DbField(isNull = false, type = DataType.INTEGER)
	public int position;
	@DbField(isNull = false, type = DataType.TEXT)
	public String path;
	@DbField(isNull = false, type = DataType.INTEGER)
	public int duration;
	/**
	 * Has no DbField, so it is not a column and stays in memory only.
	 */
	public long videoSize;
	
	public LocalPlayRecord() {}
	
	/**
	 * True only when duration is positive and position equals it exactly: a duration of 0 gives
	 * false, and a position of 120 out of 120 gives true.
	 */
	public boolean isFinished() {
		return ((duration > 0) && (position == duration));
	}
	
	@Override
	public String toString() {
		return "[" + 
				"name=" + name + 
				" path=" + path +
				" position=" + position +
				" duration=" + duration +
				"]";
	}
}

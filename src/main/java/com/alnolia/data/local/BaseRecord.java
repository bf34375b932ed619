package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

/**
 * 播放纪录和收藏纪录的共同字段. The records server sends the same names (times in seconds,
 * movietype as a name); SaveRecordsTask converts them before they are stored.
 */
public class BaseRecord extends BaseInfo {

	/**
	 * Every BaseRecordDao query selects by this column and isOnline.
	 */
	@DbField(type = DataType.INTEGER, isNull = false)
	public int movieid;
	@DbField(type = DataType.TEXT)
	public String movietitle;
	@DbField(type = DataType.TEXT)
	public String chaptername;
	/**
	 * Channel type code, as tested by MovieType.isShortVideo.
	 */
	@DbField(type = DataType.INTEGER)
	public int type;
	/** Channel type name from the records server, turned into type on sync; not stored. */
	public String movietype;
	/**
	 * "index" is an SQL keyword; BaseDao and BaseRecordDao backquote it.
	 */
	@DbField(type = DataType.INTEGER)
	public int index;
	/** -1: only subid is known (a synced record); the detail page resolves it. */
	@DbField(type = DataType.INTEGER)
	public int partindex = -1;
	/** Play position in ms. */
	@DbField(type = DataType.INTEGER)
	public int movietiming;
	/** Length in ms. */
	@DbField(type = DataType.INTEGER)
	public int movielength;
	@DbField(type = DataType.INTEGER)
	public int productid;
	@DbField(type = DataType.INTEGER)
	public int charge;
	/** 1: the signed-in user's record kept by the records server; 0: a record of this device. */
	@DbField(type = DataType.INTEGER, isNull = false)
	public int isOnline;
	@DbField(type = DataType.INTEGER)
	public int subid;
	@DbField(type = DataType.TEXT)
	public String vodaddress;
	@DbField(type = DataType.TEXT)
	public String verbigposter;
	@DbField(type = DataType.TEXT)
	public String resolution;
}

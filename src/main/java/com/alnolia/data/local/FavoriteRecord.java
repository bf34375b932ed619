/*
 * Favorite entry built on BaseRecord, adding the device type, the episode counts and the storetime
 * column whose name FavoriteRecordDao hands to its base class.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

/**
 * 收藏纪录数据实体类.
 */
public class FavoriteRecord extends BaseRecord {

	public FavoriteRecord() {}

	/**
	 * NOT NULL; a favorite made on this device is a "tv" one.
	 */
	@DbField(type = DataType.TEXT, isNull = false, name = "devicetype")
	public String devicetype = "tv";

	@DbField(type = DataType.INTEGER, isNull = false)
	public int episodeCount;
	
	/**
	 * Declared long but typed INTEGER, which SQLite stores as a 64-bit integer.
	 */
	@DbField(type = DataType.INTEGER, isNull = false, name = "storetime")
	public long storetime;
	
	@DbField(type = DataType.INTEGER, isNull = false)
	public int totalEpisodeCount;

	@Override
	public String toString() {
		// Prints only fields inherited from BaseRecord; devicetype, the episode counts and
		// storetime are not included.
		return "[movietitle=" + this.movietitle + 
				" chaptername=" + this.chaptername + 
				" movieId=" + this.movieid +
				" movietype=" + this.type + 
				" index=" + this.index + 
				" movietiming=" + this.movietiming + 
				" movielength=" + this.movielength + 
				" productId=" + this.productid +
				" isOnline=" + this.isOnline +
				" subid=" + this.subid +
				" vodaddress=" + this.vodaddress + "]";
	}
}

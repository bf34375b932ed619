/*
 * Play history entry built on BaseRecord, adding the playtime column and a devicetype that, unlike
 * FavoriteRecord's, has no default.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

/**
 * 播放纪录数据实体类.
 */
public class PlayRecord extends BaseRecord {
	
	@DbField(type = DataType.INTEGER, isNull = false, name = "playtime")
	public long playtime;
	@DbField(type = DataType.TEXT, isNull = false, name = "devicetype")
	public String devicetype;
	
	public PlayRecord(){}
	
	/**
	 * Finished means a positive movietiming equal to movielength; a timing of 0, or any position
	 * short of the length, counts as unfinished.
	 */
	public boolean isFinished() {
		return ((movietiming > 0) && (movietiming == movielength));
	}

	@Override
	public String toString() {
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

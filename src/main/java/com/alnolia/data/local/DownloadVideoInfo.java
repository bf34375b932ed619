/*
 * Persistent description of one downloaded video part. Its annotated fields become NOT NULL
 * columns: INTEGER for ids, counts and indexes, TEXT for names and images. The full constructor
 * fills a row in one call, and getIndex turns the episode and part positions into one sortable
 * number.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class DownloadVideoInfo extends BaseInfo {
	@DbField(isNull = false, type = DataType.INTEGER)
	public int partId;
	@DbField(isNull = false, type = DataType.INTEGER)
	public int videoId;
	@DbField(isNull = false, type = DataType.TEXT)
	public String snap;
	@DbField(isNull = false, type = DataType.TEXT)
	public String poster;
	@DbField(isNull = false, type = DataType.TEXT)
	public String title;
	@DbField(isNull = false, type = DataType.INTEGER)
	public int type;
	
	@DbField(isNull = false, type = DataType.INTEGER)
	public int partSize;
	@DbField(isNull = false, type = DataType.TEXT)
	public String episodeName;
	@DbField(isNull = false,type = DataType.INTEGER)
	public int displayType;
	@DbField(isNull = false, type = DataType.INTEGER)	
	public int productId;

	@DbField(isNull = false, type = DataType.INTEGER)	
	public int episodeIndex;
	@DbField(isNull = false, type = DataType.INTEGER)	
	public int partIndex;

	@DbField(isNull = false, type = DataType.INTEGER)	
	public int episodeSize;

	public DownloadVideoInfo() {};

	/**
	 * The episodeCount and partCount arguments are stored in episodeSize and partSize; poster is
	 * not among the parameters.
	 */
	public DownloadVideoInfo(int partId, int videoId, String snap, String title, int type, int displayType,int productId,
			int episodeIndex, int partIndex, String episodeName, int episodeCount,int partCount) {
		
		super();
		this.partId = partId;
		this.videoId = videoId;
		this.snap = snap;
		this.title = title;
		this.type = type;
		this.displayType = displayType;
		this.productId = productId;		
		this.episodeIndex = episodeIndex;
		this.partIndex = partIndex;
		this.episodeName = episodeName;
		this.episodeSize= episodeCount;
		this.partSize = partCount;
		
	}
	@Override
	public String toString() {
		
		return title + ":" + partId +","+videoId +","+snap + "," + poster;
	}
	
	/**
	 * Combines the positions as episodeIndex * 100 + partIndex, so episode 3 part 7 gives 307.
	 * Results order by episode first as long as partIndex stays between 0 and 99.
	 */
	public int getIndex() {
		return episodeIndex * 100 + partIndex;
	}
}

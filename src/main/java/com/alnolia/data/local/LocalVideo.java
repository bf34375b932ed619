/*
 * A stored local video file, identified by its path.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

/**
 * 本地视频文件.
 */
public class LocalVideo extends BaseInfo {
	@DbField(isNull = false, type = DataType.TEXT)
	public String path;
}

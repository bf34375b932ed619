/*
 * Binds BaseDao to the DownloadVideoInfo table without adding queries of its own.
 */
package com.alnolia.data.local;

import android.content.Context;

public class DownloadVideoInfoDao extends BaseDao<DownloadVideoInfo> {
	public DownloadVideoInfoDao(Context context) {
		super(context, DownloadVideoInfo.class);
	}
}

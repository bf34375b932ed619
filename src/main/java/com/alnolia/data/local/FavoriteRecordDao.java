/*
 * Gives BaseRecordDao the FavoriteRecord class together with its storetime column name.
 */
package com.alnolia.data.local;

import android.content.Context;

/**
 * FavoriteRecord表的访问接口.
 */
public class FavoriteRecordDao extends BaseRecordDao<FavoriteRecord> {
	public FavoriteRecordDao(Context context) {
		super(context, FavoriteRecord.class, "storetime");
	}
}

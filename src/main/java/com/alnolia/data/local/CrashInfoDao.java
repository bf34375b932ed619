/*
 * Binds the generic BaseDao to the CrashInfo table with no extra queries.
 */
package com.alnolia.data.local;

import android.content.Context;

public class CrashInfoDao extends BaseDao<CrashInfo> {

	public CrashInfoDao(Context context) {
		super(context, CrashInfo.class);
	}

}

/*
 * Path-based lookup and deletion for LocalVideo rows, plus a full listing ordered by descending
 * updated_at.
 */
package com.alnolia.data.local;

import android.content.Context;

import java.util.List;

public class LocalVideoDao extends BaseDao<LocalVideo> {
	public LocalVideoDao(Context context) {
		super(context, LocalVideo.class);
	}
	
	public LocalVideo findByPath(String path) {
		return findBy("path", path);
	}
	
	public List<LocalVideo> find() {
		return find(null, null, null, null, "updated_at DESC");
	}
	
	public void deleteByPath(String path) {
		deleteBy("path", path);
	}
}

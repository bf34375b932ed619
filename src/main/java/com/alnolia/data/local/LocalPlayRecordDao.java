/*
 * Keeps one LocalPlayRecord per file path. It returns a fresh unsaved record when none exists and
 * chooses between insert and update on save.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * LocalPlayRecord表操作接口类.
 */
public class LocalPlayRecordDao extends BaseDao<LocalPlayRecord> {
	
	public LocalPlayRecordDao(Context context) {
		super(context, LocalPlayRecord.class);
	}

	public LocalPlayRecord getLocalPlayRecord(String path) {
		LocalPlayRecord record = findByPath(path);
		if(record == null) {
			record = new LocalPlayRecord();
			record.path = path;
		}
		return record;
	}
	
	public LocalPlayRecord findByPath(String path) {
		return findBy("path", path);
	}
	
	public LocalPlayRecord save(LocalPlayRecord record) {
		return save(record, null);
	}

	public LocalPlayRecord save(LocalPlayRecord record, SQLiteDatabase database) {
		// A new record is inserted and takes the returned row id, so a later save updates it
		// instead; the database argument reaches only the insert.
		if(record.isNewRecord()) {
			record.id = this.insert(record, database);
		}
		else {
			update(record);
		}
		
		return record;
	}
	
	public void deleteByPath(String path) {
		deleteBy("path", path);	
	}
}

/*
 * Stores channel records with url as the effective key and passes a row limit of 100 to BaseDao.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class UgcChannelRecordDao extends BaseDao<UgcChannelRecord> {
    private static final int MAX_ROW_COUNT  = 100;
    
    public UgcChannelRecordDao(Context context) {
        super(context, UgcChannelRecord.class, MAX_ROW_COUNT);
    }
    
    public void deleteByUrl(String url) {
        deleteBy("url", url);
    }
    
    public UgcChannelRecord findByUrl(String url) {
        return findBy("url", url);
    }
    
    public UgcChannelRecord save(UgcChannelRecord record) {
        return save(record, null);
    }
    
    private UgcChannelRecord save(UgcChannelRecord record, SQLiteDatabase database) {
        // Deletes any row with the same url before inserting, so a url keeps a single row and a
        // re-saved record gets a new id instead of being updated.
        final UgcChannelRecord tmp = findByUrl(record.url);
        if (tmp != null) {
            deleteByUrl(record.url);
        }
        
        record.id = this.insert(record, database);
        
        return record;
    }
}

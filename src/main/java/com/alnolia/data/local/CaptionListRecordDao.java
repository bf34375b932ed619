/*
 * Reads and writes caption rows. A lookup by filename returns every matching row, and saveCaptions
 * inserts or overwrites by scid.
 */
package com.alnolia.data.local;

import android.content.Context;

import java.util.List;

public class CaptionListRecordDao extends BaseDao<CaptionListRecord> {

    public CaptionListRecordDao(Context context) {
        super(context, CaptionListRecord.class);
    }

    public List<CaptionListRecord> getVideoCaptionByName(String filename) {
        return findListBy("filename", filename);
    }

    /**
     * Upsert keyed by scid: the stored row of that scid is overwritten with record.
     */
    public long saveCaptions(CaptionListRecord record) {
        CaptionListRecord existRecord = findBy("scid", record.scid);
        if (existRecord == null) {
            record.id = insert(record);
        } else {
            // Taking the stored id makes the update target the existing row. On insert, the new id
            // is written back into record instead.
            record.id = existRecord.id;
            update(record);
        }
        // The result is the row id in both branches; update's row count does not affect it.
        return record.id;
    }

}

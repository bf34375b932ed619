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
     * Upsert keyed by scid. Only the insert branch assigns record.id. On update, the id already on
     * record is returned, because existRecord's id is not copied over.
     */
    public long saveCaptions(CaptionListRecord record) {
        CaptionListRecord existRecord = findBy("scid", record.scid);
        if (existRecord == null) {
            record.id = insert(record);
        } else {
            update(record);
        }
        return record.id;
    }

}

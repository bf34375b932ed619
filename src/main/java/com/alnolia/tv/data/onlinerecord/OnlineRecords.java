package com.alnolia.tv.data.onlinerecord;

import java.util.List;

/** One page of records (reply to /page). */
public class OnlineRecords<T> extends OnlineRecordResponse {
    /**
     * T is erased, so Gson needs a TypeToken naming T to fill records with T.
     */
    public List<T> records;
    public int pageindex;
    public int pagenum;
}

package com.alnolia.tv.data.onlinerecord;

/** The reply to /conf: the server that serves the records, and the report interval. */
public class OnlineRecordConfig extends OnlineRecordResponse {
    /**
     * Gson leaves code and interval at 0, and redirect null, when the reply omits them.
     */
    public int code;
    public String redirect;
    public int interval;
}

package com.alnolia.tv.data.onlinerecord;

/** A reply of the records server (Gson). */
public class OnlineRecordResponse {
}

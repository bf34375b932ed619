/*
 * Describes one call to the record service as a plain mutable object: the operation, the record
 * type, and whatever data that operation needs. The nested enums carry the strings the API puts on
 * the wire: RequestType gives the URL path, RecordType the port and settings-key suffix, and
 * RecordSource and ReportAction the values of the type and action parameters.
 */
package com.alnolia.tv.onlinerecord;

import com.alnolia.data.local.BaseRecord;

public final class OnlineRecordRequest {

    public enum RequestType {
        /**
         * Each path ends in '?' because OnlineRecordApi appends the encoded query string to it
         * directly.
         */
        CONF("/conf?"), QUERY("/query?"), REPORT("/report?"), DELETE("/delete?"), CLEAR("/clear?"), PAGE("/page?");

        private String path;

        private RequestType(String path) {
            this.path = path;
        }

        public final String getPath() {
            return path;
        }
    }

    public enum RecordType {
        /**
         * The value is both the port of the default URL and the suffix of the PlayerSettings keys;
         * RecordSyncManager indexes its syncing flags by ordinal().
         */
        PLAY_RECORD("8080"), FAVORITE_RECORD("8082");

        private String value;

        private RecordType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    public enum RecordSource {
        ONLINE("online"), LOCAL("local");

        private String value;

        private RecordSource(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    public enum ReportAction {
        REPORT("report"), SWITCH("switch"), QUIT("quit"), PAUSE("pause"), LOGIN("login"), EXIT("exit"), UPLOAD("upload");

        private String value;

        private ReportAction(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    // 操作类型
    public RequestType operation;
    // 记录类型
    public RecordType recordType;
    // 操作的对象
    public BaseRecord record;
    // 事件类型
    public ReportAction action;
    // 记录对象来源：LOCAL、ONLINE
    public RecordSource source;
    // 分页大小
    public int pageSize;
    // 分页页码
    public int pageIndex;
}

/*
 * One subtitle entry stored as a table row. Each annotated field is a TEXT or INTEGER column, and
 * the annotation gives no explicit name. Filename, surl, sname, scid and language are declared
 * non-null.
 */
package com.alnolia.data.local;

public class CaptionListRecord extends BaseInfo {

    /**
     * getVideoCaptionByName filters on this column, so several records may share one filename.
     */
    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String filename;

    @DbField(type = DbField.DataType.TEXT)
    public String filepath;

    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String surl;

    @DbField(type = DbField.DataType.INTEGER)
    public int isDownloaded;

    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String sname;

    /**
     * saveCaptions matches on scid, so it works as the unique key for upserts.
     */
    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String scid;

    @DbField(type = DbField.DataType.INTEGER)
    public int isSelected;

    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String language;

    /**
     * Builds comma-separated key=[value] pairs, for example filename=[a.mkv],filepath=[null],...
     * Null fields print as null, and isDownloaded and isSelected are left out.
     */
    public String toString() {
        StringBuilder build = new StringBuilder();
        build.append("filename=[");
        build.append(filename);
        build.append("]");
        build.append(",");
        build.append("filepath=[");
        build.append(filepath);
        build.append("]");
        build.append(",");
        build.append("surl=[");
        build.append(surl);
        build.append("]");
        build.append(",");
        build.append("sname=[");
        build.append(sname);
        build.append("]");
        build.append(",");
        build.append("scid=[");
        build.append(scid);
        build.append("]");
        build.append(",");
        build.append("language=[");
        build.append(language);
        build.append("]");
        return build.toString();
    }

}

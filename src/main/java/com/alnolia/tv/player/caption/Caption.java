/*
 * Plain holder for one parsed subtitle cue: its source filename, start and end positions, and text
 * content, with a toString that lists all four for logging.
 */
package com.alnolia.tv.player.caption;

public final class Caption {
    public String filename;
    public int start;
    public int end;
    public String content;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Caption");
        sb.append("[filename=").append(this.filename);
        sb.append(",start=").append(this.start);
        sb.append(",end=").append(this.end);
        sb.append(",content=").append(this.content);
        sb.append("]");
        return sb.toString();
    }
}

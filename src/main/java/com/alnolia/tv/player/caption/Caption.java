package com.alnolia.tv.player.caption;

/**
 * One timed subtitle entry; start and end use the same unit as the position passed to
 * showCaptionAt, and content may hold HTML.
 */
public final class Caption {
    public String filename;
    public int start;
    public int end;
    public String content;

    @Override
    public final String toString() {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("Caption");
        localStringBuilder.append("[filename=").append(this.filename);
        localStringBuilder.append(",start=").append(this.start);
        localStringBuilder.append(",end=").append(this.end);
        localStringBuilder.append(",content=").append(this.content);
        localStringBuilder.append("]");
        return localStringBuilder.toString();
    }
}

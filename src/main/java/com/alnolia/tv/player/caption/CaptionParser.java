/*
 * Parses a caption file, read in the given charset, into Caption entries.
 */
package com.alnolia.tv.player.caption;

import java.util.List;

public interface CaptionParser {
    public List<Caption> parse(String filename, String charset);
}

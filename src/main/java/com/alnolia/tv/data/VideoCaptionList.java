/*
 * Wraps a video's caption files in one array field, sublist.
 */
package com.alnolia.tv.data;

public class VideoCaptionList {
    public VideoCaption[] sublist;
}

/*
 * Plain holder for a store reply: an int return code plus nested data carrying apk and image
 * strings.
 */
package com.alnolia.tv.data;

public class AppStore {
    public static final String KEY_IMAGE = "image";
    public static final String KEY_APK="apk";
    public int rtnCode;
    public StoreData data;
    public static class StoreData{
        public String apk;
        public String image;
    }
}

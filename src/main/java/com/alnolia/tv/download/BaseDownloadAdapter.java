/*
 * Base list adapter that keeps the host list view and a selection-mode flag, which subclasses read
 * when they bind each row.
 */
package com.alnolia.tv.download;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * 屏显下载项序列管理
 */
abstract class BaseDownloadAdapter extends BaseAdapter {
    boolean selectionMode;
    AbsListView listView;
    
    protected BaseDownloadAdapter(AbsListView view) {
        listView = view;
    }
    
    public void setSelectionMode(boolean on) {
        selectionMode = on;
    }
}

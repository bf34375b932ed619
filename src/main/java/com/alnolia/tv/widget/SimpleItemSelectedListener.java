package com.alnolia.tv.widget;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

/**
 * An item selection listener that hands each selection on to a scroll listener, so a D-pad move
 * counts as a scroll (a ScrollEndDetector then sees the end of the list once per move).
 */
public class SimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private AbsListView listView;
    private AbsListView.OnScrollListener scrollListener;

    /**
     * Remembers the list and the scroll listener its selections go to.
     */
    public SimpleItemSelectedListener attach(AbsListView listView, AbsListView.OnScrollListener scrollListener) {
        // The list must be non-null whenever a scroll listener is given, because onItemSelected
        // calls methods on it.
        this.listView = listView;
        this.scrollListener = scrollListener;
        return this;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (scrollListener != null) {
            // Arguments follow onScroll's order: first visible position, visible child count,
            // total item count. They are taken from the attached list, not from parent.
            scrollListener.onScroll(listView, listView.getFirstVisiblePosition(),
                    listView.getChildCount(), listView.getCount());
        }
    }

    /**
     * Clearing the selection sends no scroll.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

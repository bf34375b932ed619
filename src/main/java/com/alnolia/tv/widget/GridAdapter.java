package com.alnolia.tv.widget;

import android.view.View;

/**
 * Supplies the item views of a SimpleHorizontalListview.
 */
public abstract class GridAdapter {

    public abstract int getCount();

    public abstract View getView(int position);

    /**
     * Width of one item in pixels.
     */
    public abstract int getItemWidth();

    /**
     * Tag of an item view: its filter row, its position in the row and its label.
     */
    public static class CaptionItem {
        public final int filterIndex;
        public final int position;
        public final String label;

        /**
         * All fields are final, so a tag never changes after it is set on a view.
         */
        public CaptionItem(int filterIndex, int position, String label) {
            this.filterIndex = filterIndex;
            this.position = position;
            this.label = label;
        }
    }
}

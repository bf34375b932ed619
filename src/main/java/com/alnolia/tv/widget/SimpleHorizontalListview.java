/*
 * Shows adapter views in a horizontally scrolling row and keeps one of them selected and centered.
 * setAdapter fills an inner LinearLayout through populateItems. Clicks and focus changes on items
 * update selectedIndex, call updateSelection and notify the listeners. updateSelection marks the
 * selected child and posts scrollRunnable, which smooth-scrolls that child to the middle. The
 * pending runnable is re-posted on attach and removed on detach.
 */
package com.alnolia.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SimpleHorizontalListview extends HorizontalScrollView {

    private final LinearLayout container;
    private GridAdapter adapter;

    @SuppressWarnings("unused")
    private int childWidth;

    /**
     * Set from the adapter on each populate. A positive value fixes every item's width; any other
     * value falls back to WRAP_CONTENT.
     */
    private int itemWidth = -1;

    public GridAdapter getAdapter() {
        return this.adapter;
    }

    public void setAdapter(GridAdapter adapter) {
        this.adapter = adapter;
        populateItems();
    }

    public SimpleHorizontalListview(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        setHorizontalScrollBarEnabled(false);

        container = new LinearLayout(context, attrSet);
        addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Index of the selected child. Values outside 0 to childCount-1 select nothing and trigger no
     * scroll.
     */
    int selectedIndex = 0;

    /**
     * This only stores the index. Selection marks and scrolling change on the next
     * updateSelection.
     */
    public void setCurrentIndex(int index) {
        this.selectedIndex = index;
    }

    public final boolean requestSelectedFocus() {
        // An index past the last child returns false. A negative index makes getChildAt return
        // null, which also returns false.
        if (container != null && selectedIndex < container.getChildCount()) {
            View child = container.getChildAt(selectedIndex);
            if (child != null) {
                return child.requestFocus();
            }
        }
        return false;
    }

    public SimpleHorizontalListview(Context context) {
        this(context, null);
    }

    @Override
    public void onMeasure(int widthMetric, int heightMetric) {
        int measurementMode = MeasureSpec.getMode(widthMetric);
        // Fills the viewport only when the width is exact.
        setFillViewport(measurementMode == MeasureSpec.EXACTLY);
        int childCount = container.getChildCount();

        if (childCount > 1 &&
                (measurementMode == MeasureSpec.EXACTLY || measurementMode == MeasureSpec.AT_MOST)) {
            if (childCount > 2) {
                // For example, an exact width of 1000 gives 400 with five children and 500 with
                // two. Fewer than two children, or an unspecified width, give -1.
                childWidth = (int) (MeasureSpec.getSize(widthMetric) * 0.4F);
            } else {
                childWidth = MeasureSpec.getSize(widthMetric) / 2;
            }
        } else {
            childWidth = -1;
        }

        int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMetric, heightMetric);
        int newWidth = getMeasuredWidth();

        // A new exact width moves the center, so the selection is re-centered.
        if (measurementMode  == MeasureSpec.EXACTLY && oldWidth != newWidth) {
            updateSelection();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrollRunnable != null) {
            // A scroll still pending at detach is posted again once the view is attached.
            post(scrollRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }
    }

    public final void populateItems() {
        // Requires a non-null adapter. Every previous item view is dropped first.
        container.removeAllViews();
        this.itemWidth = this.adapter.getItemWidth();

        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            // index is captured so each listener reports its own position.
            final int index = i;
            final View view = adapter.getView(i);

            view.setFocusable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    selectedIndex = index;
                    updateSelection();

                    if (clickListener != null) {
                        clickListener.onItemClick(v, index);
                    }
                }
            });

            view.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public final void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        selectedIndex = index;
                        updateSelection();

                        if (selectedListener != null) {
                            selectedListener.onItemSelected(v, index);
                        }
                    }
                }
            });

            container.addView(view, new LinearLayout.LayoutParams(itemWidth > 0 ? itemWidth : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Marks the stored selectedIndex among the new items and posts its centering scroll.
        updateSelection();
        requestLayout();
    }

    public final void updateSelection() {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            boolean selected = i == selectedIndex;
            child.setSelected(selected);
            if (selected) {
                int childIndex = selectedIndex;
                final View selectedChild = container.getChildAt(childIndex);
                if (scrollRunnable != null) {
                    // Cancels any scroll still pending, so only the latest selection scrolls.
                    removeCallbacks(scrollRunnable);
                }

                // Scroll so that the selected child is centered
                scrollRunnable = new Runnable() {
                    @Override
                    public final void run() {
                        // Centers the child in the viewport. With a width of 1000 and a child 200
                        // wide at left 1200, offset is 400 and targetX is 800, which places the
                        // child at 400 to 600 on screen. smoothScrollTo clamps the target to the
                        // scrollable range.
                        int offset = (getWidth() - selectedChild.getWidth()) / 2;
                        int targetX = selectedChild.getLeft() - offset;
                        smoothScrollTo(targetX, 0);
                        // Nulling the field marks that no scroll is pending, so onAttachedToWindow
                        // does not repeat it.
                        scrollRunnable = null;
                    }
                };
                post(scrollRunnable);
            }
        }
    }

    ItemSelectedListener selectedListener;
    ItemClickListener clickListener;
    Runnable scrollRunnable;

    public interface ItemSelectedListener {
        public void onItemSelected(View view, int index);
    }

    public void setOnItemSelectedListener(ItemSelectedListener listener) {
        this.selectedListener = listener;
    }

    public interface ItemClickListener {
        public void onItemClick(View view, int index);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }
}

/*
 * Arranges adapter-supplied views into a fixed number of parallel lanes (slots) by giving each
 * child absolute margins inside this FrameLayout. The constructor reads sizes and paddings from
 * XML attributes. setAdapter then places every item in order, using slotEdges to track how far
 * each lane is filled and maxEdge to align items that cover several lanes. setFocusedView nudges
 * an enclosing scroll view by extraScrollSpace and raises the focused child above its neighbours.
 */
package com.alnolia.tv.homepage;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.alnolia.tv.util.ScreenUtils;
import com.cyvolio.kankan.tv.R;

public class MetroContainer extends FrameLayout {
    private MetroAdapter adapter;

    private final int defaultPadding;
    private final int paddingTop;
    private final int paddingBottom;
    private final int spacing;
    private final int cellSize;
    private final int spanCount;
    private final int itemGap;
    /**
     * 0 stacks the slots vertically and lets items extend along x; any other value swaps the axes.
     */
    private final int orientation;
    private final int extraScrollSpace; // 滚动增加的空间

    /**
     * Per slot, the offset along the flow axis where the next item may start, already including
     * itemGap; rebuilt on every setAdapter.
     */
    private int[] slotEdges;

    private int currentSlot;
    private int paddingRight;
    private int paddingLeft;

    public MetroContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MetroContainer, 0, 0);
        try {
            spanCount = attributes.getInt(R.styleable.MetroContainer_spanCount, 2);
            slotEdges = new int[spanCount];
            orientation = attributes.getInt(R.styleable.MetroContainer_orientation, 0);
            spacing = (int) attributes.getDimension(R.styleable.MetroContainer_spacing, 10);
            itemGap = (int) attributes.getDimension(R.styleable.MetroContainer_itemGap, 10);
            cellSize = (int) attributes.getDimension(R.styleable.MetroContainer_cellSize, 50);
            extraScrollSpace = (int) attributes.getDimension(R.styleable.MetroContainer_extraScrollSpace, 166);

            // Integer.MIN_VALUE marks the attribute as absent: a single padding value sets all
            // four sides, otherwise each side is read on its own with 15 as default.
            defaultPadding = (int) attributes.getDimension(
                    R.styleable.MetroContainer_padding, Integer.MIN_VALUE);
            if (defaultPadding != Integer.MIN_VALUE) {
                paddingBottom = paddingTop = paddingRight = paddingLeft = defaultPadding;
            } else {
                paddingLeft = (int) attributes.getDimension(R.styleable.MetroContainer_paddingLeft,
                        15);
                paddingRight = (int) attributes.getDimension(
                        R.styleable.MetroContainer_paddingRight, 15);
                paddingTop = (int) attributes.getDimension(R.styleable.MetroContainer_paddingTop,
                        15);
                paddingBottom = (int) attributes.getDimension(
                        R.styleable.MetroContainer_paddingBottom, 15);
            }

            // 额外的padding
            int extraPadding = context.getResources().getDimensionPixelSize(
                    R.dimen.padding_left);
            paddingLeft += extraPadding;
            paddingRight += extraPadding;
        } finally {
            attributes.recycle();
        }
    }

    public void setFocusedView(View view) {
        if (view != null) {
            if (getParent() instanceof HorizontalScrollView) {
                HorizontalScrollView parent = (HorizontalScrollView) getParent();
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // Scrolls left when the view's left edge is within one view width of the
                // container's x, and right when less than one more view width remains before the
                // screen edge.
                if (location[0] < view.getWidth() + getX()) { // 向左滚动
                    parent.smoothScrollBy(-extraScrollSpace, 0);
                } else if (location[0] + view.getWidth() * 2 > ScreenUtils.getScreenWidth(getContext())) { // 向右滚动
                    parent.smoothScrollBy(extraScrollSpace, 0);
                }
            } else if (getParent() instanceof ScrollView) {
                ScrollView parent = (ScrollView) getParent();
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                if (location[1] < view.getHeight()) { // 向上滚动
                    parent.smoothScrollBy(0, -extraScrollSpace);
                } else if (location[1] + view.getHeight() * 2 > ScreenUtils.getScreenHeight(getContext())) { // 向下滚动
                    parent.smoothScrollBy(0, extraScrollSpace);
                }
            }
            // Moves the view to the end of the drawing order so it draws over overlapping
            // siblings.
            bringChildToFront(view);
        }
    }

    public void setAdapter(MetroAdapter newAdapter) {
        slotEdges = new int[spanCount];
        currentSlot = 0;
        this.adapter = newAdapter;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = paddingRight;
        lp.bottomMargin = paddingBottom;

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            int span = adapter.getSpan(i);
            View view = adapter.getView(i);
            // An item that would run past the last slot restarts at slot 0; spans must lie between
            // 1 and spanCount or maxEdge and the edge loop below index outside slotEdges.
            currentSlot = currentSlot + span > spanCount ? 0 : currentSlot;

            final int maxEdge = maxEdge(currentSlot, span);
            // Each view gets its own copy, which keeps the right and bottom margins set above
            // while the start margins are overwritten.
            lp = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
            if (orientation == 0) {
                lp.topMargin = currentSlot * (cellSize + spacing) + paddingTop;
                lp.leftMargin = paddingLeft + maxEdge;
            } else {
                lp.leftMargin = currentSlot * (cellSize + spacing) + paddingLeft;
                lp.topMargin = paddingLeft + maxEdge;
            }

            addView(view, lp);

            // 布局生成，计算边坐标
            view.measure(0, 0);
            for (int j = currentSlot; j < currentSlot + span; j++) {
                slotEdges[j] = maxEdge + (orientation == 0 ? view.getMeasuredWidth()
                        : view.getMeasuredHeight()) + itemGap;
            }

            // 选择较短的边继续排列
            if (currentSlot != 0) {
                if (slotEdges[currentSlot] + 1 < slotEdges[currentSlot - 1])
                    continue;
            }
            currentSlot = (currentSlot + span) % spanCount;
        }
    }

    /**
     * Returns the furthest edge among the span slots starting at slotIndex, so an item starts
     * clear of everything in each slot it covers.
     */
    private int maxEdge(int slotIndex, int span) {
        int maxEdge = slotEdges[slotIndex]; // 取边界中的最大坐标

        for (int i = 1; i < span; i++) {
            if (slotEdges[slotIndex + i] > maxEdge) {
                maxEdge = slotEdges[slotIndex + i];
            }
        }
        return maxEdge;
    }

    public int getExtraScrollSpace() {
        return extraScrollSpace;
    }

    /**
     * setAdapter calls getCount once, then getSpan and getView once per index in ascending order.
     */
    public static abstract class MetroAdapter {
        public abstract int getSpan(int index);

        public abstract View getView(int index);

        public abstract int getCount();
    }
}

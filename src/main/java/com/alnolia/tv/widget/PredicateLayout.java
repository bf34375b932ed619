/*
 * Arranges children left to right in wrapping rows and lays out at most three rows. onMeasure
 * computes each child's box and stores it in childBounds. onLayout reads those boxes and counts
 * rows by changes in top. It gives third-row children ids from 1010, makes the other children
 * consume DPAD_UP, and stops at the fourth row. onLayout therefore depends on an earlier onMeasure
 * pass over the same children.
 */
package com.alnolia.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvolio.kankan.tv.R;

import java.util.Hashtable;

public class PredicateLayout extends LinearLayout {

    private int verticalSpacing = 5;
    private int horizontalSpacing = 8;
    private Context context;

    private final class ChildBounds
    {
        private ChildBounds() {
        }

        int left;
        int top;
        int right;
        int bottom;
    }

    public PredicateLayout(Context context) {
        super(context);
        this.context = context;
    }

    public PredicateLayout(Context context, int horizontalSpacing, int verticalSpacing) {
        super(context);
        this.context = context;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    public PredicateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private final int rowLimit = 3;
    int curLeft;
    int curRight;
    int curTop;
    int curBottom;
    private int rowCount = 1;
    private int lastTop = -1;
    /**
     * Keyed by child view, and each measure pass overwrites the entry of every current child.
     */
    Hashtable<View, ChildBounds> childBounds = new Hashtable<View, ChildBounds>();
    private int idCounter = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int selfWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        this.curLeft = 0; this.curRight = 0;
        // The first row starts at the height of a dimension resource, not at the top padding.
        this.curTop = (int)context.getResources().getDimension(R.dimen.fragment_channel_back_icon_margin_left);
        this.curBottom = 0;
        int subBegin = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Measure specs of 0 mean UNSPECIFIED, so each child takes its natural size regardless
            // of this layout's width.
            child.measure(0, 0);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            this.curRight += width;

            ChildBounds bounds = new ChildBounds();

            // i - subBegin is the number of earlier children that share the current row.
            this.curLeft = computeLeft(i - subBegin, i);
            this.curRight = (this.curLeft + child.getMeasuredWidth());

            // Wrap to the next row when the child does not fit
            if (this.curRight >= selfWidth) {
                this.curLeft = getPaddingLeft();
                this.curRight = (this.curLeft + child.getMeasuredWidth());
                // The new row's top advances by the wrapping child's own height plus the vertical
                // spacing. A right edge exactly equal to the width also wraps. A first child too
                // wide for the row wraps as well, so the first row stays empty.
                this.curTop += height + this.verticalSpacing;
                // Later children in this row measure their left edge from this child.
                subBegin = i;
            }

            this.curBottom = (this.curTop + child.getMeasuredHeight());

            bounds.left = this.curLeft;
            bounds.top = this.curTop;
            bounds.right = this.curRight;
            bounds.bottom = this.curBottom;

            this.childBounds.put(child, bounds);
        }

        // The height is the last child's bottom plus the bottom padding. With no children it is
        // just the padding.
        setMeasuredDimension(selfWidth, this.curBottom + getPaddingBottom());
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams()
    {
        // Children added without params get a 1x1 px LinearLayout.LayoutParams.
        return new LinearLayout.LayoutParams(1, 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        // Row state is reset on each pass, so repeated layouts number rows and ids the same way.
        rowCount = 1;
        lastTop = -1;
        idCounter = 0;
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            ChildBounds bounds = this.childBounds.get(child);

            if (bounds != null)
            {
                if (lastTop == -1) {
                    lastTop = bounds.top;
                } else if (lastTop != bounds.top) {
                    rowCount++;
                }

                if (rowCount == rowLimit) {
                    // Third-row children get ids 1010, 1011, and so on, in child order.
                    child.setId(idCounter++ + 1010);
                } else {
                    // Children above the last row swallow the DPAD_UP key
                    child.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_UP:
                                        return true;
                                }
                            }
                            return false;
                        }
                    });
                }

                if (rowCount > rowLimit) {
                    // The first child of a fourth row ends the pass, so it and all later children
                    // are not laid out in this pass.
                    return;
                }

                child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

                lastTop = bounds.top;
            }
        }
    }

    /**
     * Returns the left edge of child i when n earlier children share its row: the left padding
     * plus each earlier child's width and the horizontal spacing. With padding 0, widths 100 and
     * 80, and spacing 8, the third child's left edge is 196.
     */
    private int computeLeft(int n, int i)
    {
        return n > 0 ? computeLeft(n - 1, i - 1) + getChildAt(i - 1).getMeasuredWidth() + this.horizontalSpacing : getPaddingLeft();
    }
}

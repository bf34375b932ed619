/*
 * Shows a horizontally scrolling row of text tabs built from a ViewPager's adapter, one per page,
 * and keeps it in step with the pager both ways. setViewPager registers the indicator as the
 * pager's page-change listener, rebuilds the tabs and sets the starting page. After that, clicking
 * a tab or moving focus onto it moves the pager. The pager's onPageSelected then calls back into
 * setCurrentItem, which marks that tab selected and scrolls it to the centre. The two tab
 * listeners use viewPager, so setViewPager must run before any tab is clicked or focused.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.kankan.tv.R;

/**
 * A row of focusable tabs, one per page of a ViewPager, titled with the adapter's page titles;
 * clicking or focusing a tab shows its page and the selected tab follows the pager.
 */
public class CustomWidthTabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /** One tab of the indicator. */
    public class TabView extends TextView {
        /**
         * The page position this tab stands for, set when setViewPager builds the tab.
         */
        int index;

        public TabView(Context context) {
            super(context);
        }
    }

    /**
     * The scroll view's only child, holding the tabs in page order, so child i is the tab for page
     * i.
     */
    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The last page passed to setCurrentItem, which requestSelectTabFocus uses to know which tab
     * to focus.
     */
    private int selectedIndex;

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            viewPager.setCurrentItem(((TabView) view).index);
        }
    };

    /**
     * Moving focus with the D-pad selects a page as soon as a tab gains focus; losing focus
     * changes nothing.
     */
    private final OnFocusChangeListener tabFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                viewPager.setCurrentItem(((TabView) view).index);
            }
        }
    };

    public CustomWidthTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        // A WRAP_CONTENT width lets the row grow wider than the view, which is what makes it
        // scroll.
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        viewPager = view;
        // This setter keeps a single listener, so any listener set on the pager before is
        // replaced.
        view.setOnPageChangeListener(this);
        // Clearing the old tabs first means a second call rebuilds the row instead of appending to
        // it; the pager must already have an adapter.
        tabLayout.removeAllViews();
        PagerAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TabView tab = new TabView(getContext());
            tab.index = i;
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 8, 24, 8);
            tab.setBackgroundResource(R.drawable.filter_item_bg);
            tab.setFocusable(true);
            tab.setOnClickListener(tabClickListener);
            tab.setOnFocusChangeListener(tabFocusListener);
            tabLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        view.setCurrentItem(initialPosition);
        // Uses the pager's own current item rather than initialPosition, in case the pager settled
        // on another page, and marks that tab even when the pager fired no page change.
        setCurrentItem(view.getCurrentItem());
    }

    private void setCurrentItem(int item) {
        selectedIndex = item;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == item);
        }
        View tab = tabLayout.getChildAt(item);
        if (tab != null) {
            // Centres the tab in the view: for a view 1000 wide and a tab at left 1200, 200 wide,
            // the scroll x is 1200 - (1000 - 200) / 2 = 800. An out-of-range item finds no tab, so
            // it only clears the selection.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /** Moves the focus to the tab of the given page. */
    public boolean requestTabFocus(int item) {
        View tab = tabLayout.getChildAt(item);
        // Returns false for an index with no tab, or when the tab refuses focus.
        return tab != null && tab.requestFocus();
    }

    /** Moves the focus to the selected tab. */
    public boolean requestSelectTabFocus() {
        return requestTabFocus(selectedIndex);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every page change, whether from a swipe, a tab or code, comes through here to move the
        // selection.
        setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

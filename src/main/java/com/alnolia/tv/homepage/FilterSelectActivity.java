/*
 * Reads the current picks from the intent and pads the filter picks with 0 up to one per filter.
 * It builds one horizontal row per choice list, with the sort order first. Selection records each
 * row's pick in filterType or filterIndexes. A click records its pick and returns them all, and up
 * and down keys move focus between rows by row number. The static category must be set before
 * launch; without it or its orders, the activity closes at once.
 */
package com.alnolia.tv.homepage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.Filter;
import com.alnolia.tv.widget.GridAdapter;
import com.alnolia.tv.widget.GridAdapter.CaptionItem;
import com.alnolia.tv.widget.SimpleHorizontalListview;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;

/**
 * The channel list's filter panel: a row for the sort order, then a row for each filter of the
 * category handed over in {@link #category}. Moving along a row picks its value; a click returns
 * the picks ("filter_type": the order index, "filter_index_list": one index per filter) with
 * RESULT_OK, and back leaves them unchanged.
 */
public class FilterSelectActivity extends Activity {

	/**
	 * Set by the caller before launch and read only in onCreate, so later changes do not alter the
	 * rows shown.
	 */
	public static Category category;

	/**
	 * Index of the picked sort order, the pick of row 0.
	 */
	private int filterType;
	private ArrayList<Integer> filterIndexes;
	/** Row 0 is the sort order, row i + 1 the filter i. */
	private SimpleHorizontalListview[] rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_select);
		filterType = getIntent().getIntExtra("filter_type", 0);
		filterIndexes = getIntent().getIntegerArrayListExtra("filter_index_list");
		if (filterIndexes == null) {
			filterIndexes = new ArrayList<Integer>();
		}
		// Without orders there is no row 0, which the first focus request and the key handling
		// rely on, so the activity closes without setting a result.
		if (category == null || category.orders == null) {
			finish();
			return;
		}
		Filter[] filters = category.filters == null ? new Filter[0] : category.filters;
		// A short or missing list still ends with one pick per filter: one saved pick p with 3
		// filters becomes [p, 0, 0].
		while (filterIndexes.size() < filters.length) {
			filterIndexes.add(0);
		}
		LinearLayout container = (LinearLayout) findViewById(R.id.filter_rows);
		rows = new SimpleHorizontalListview[filters.length + 1];
		rows[0] = addRow(container, category.orders, 0, filterType);
		for (int i = 0; i < filters.length; i++) {
			rows[i + 1] = addRow(container, filters[i], i + 1, filterIndexes.get(i));
		}
		// Focus starts on the picked sort order.
		rows[0].requestSelectedFocus();
	}

	private SimpleHorizontalListview addRow(LinearLayout container, Filter filter, int row, int index) {
		View rowView = getLayoutInflater().inflate(R.layout.filter_select_row, container, false);
		((TextView) rowView.findViewById(R.id.filter_row_title)).setText(filter.label);
		SimpleHorizontalListview list = (SimpleHorizontalListview) rowView.findViewById(R.id.filter_row_values);
		list.setCurrentIndex(index);
		list.setAdapter(new ValueAdapter(filter, row));
		list.setOnItemSelectedListener(selectedListener);
		list.setOnItemClickListener(clickListener);
		container.addView(rowView);
		return list;
	}

	private SimpleHorizontalListview.ItemSelectedListener selectedListener = new SimpleHorizontalListview.ItemSelectedListener() {
		@Override
		public void onItemSelected(View view, int index) {
			// The tag's filterIndex holds the row, not the filter: row 3 writes filterIndexes[2].
			int row = ((CaptionItem) view.getTag()).filterIndex;
			if (row == 0) {
				filterType = index;
			} else {
				filterIndexes.set(row - 1, index);
			}
		}
	};

	private SimpleHorizontalListview.ItemClickListener clickListener = new SimpleHorizontalListview.ItemClickListener() {
		@Override
		public void onItemClick(View view, int index) {
			// The clicked value is recorded first, so the result holds it even if the selection
			// listener had not yet picked it.
			selectedListener.onItemSelected(view, index);
			Intent data = new Intent();
			data.putExtra("filter_type", filterType);
			// The list goes back padded and edited, so it has one entry per filter.
			data.putIntegerArrayListExtra("filter_index_list", filterIndexes);
			setResult(RESULT_OK, data);
			finish();
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Up and down go to the picked value of the row above or below.
		View focus = getCurrentFocus();
		int keyCode = event.getKeyCode();
		if (focus != null && focus.getTag() instanceof CaptionItem
				&& (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
			// Only key-down moves focus, but key-down and key-up are both consumed, so the default
			// focus search never sees them.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				int row = ((CaptionItem) focus.getTag()).filterIndex
						+ (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
				// Past the first or last row the key is swallowed and focus stays where it is.
				if (row >= 0 && row < rows.length) {
					rows[row].requestSelectedFocus();
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private final class ValueAdapter extends GridAdapter {
		private final Filter filter;
		private final int row;

		ValueAdapter(Filter filter, int row) {
			this.filter = filter;
			this.row = row;
		}

		@Override
		public int getCount() {
			// A filter with no values gives an empty row.
			return filter.values == null ? 0 : filter.values.length;
		}

		@Override
		public View getView(int position) {
			Button view = (Button) LayoutInflater.from(FilterSelectActivity.this).inflate(R.layout.ugc_category_item, null);
			view.setText(filter.values[position].label);
			// The tag carries the row number that both listeners and dispatchKeyEvent read from a
			// value view.
			view.setTag(new CaptionItem(row, position, filter.values[position].label));
			return view;
		}

		@Override
		public int getItemWidth() {
			return getResources().getDimensionPixelSize(R.dimen.ugc_category_item_width);
		}
	}
}

/*
 * Lets the user build a custom channel from a content category plus genre, area or school, year
 * and sort filters, shown as five horizontal rows, then saves it as a UgcChannelRecord. Categories
 * come from the static cache on HomeChannelFragment or, when that is empty, from a
 * CategoryLoadTask whose result is posted back to the UI thread before refreshFilters fills the
 * rows. Each row's adapter holds a reference to one of the label lists, so loadFiltersForCategory
 * rewrites those lists in place and the rows must then be repopulated. The selection and click
 * listeners record positions in selectedIndices. buildFilterSummary turns those positions into the
 * add button caption, and buildChannelUrl turns them into the saved request URL, while
 * dispatchKeyEvent moves D-pad focus between the rows and the add button.
 */
package com.alnolia.tv.channel;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.UgcChannelRecord;
import com.alnolia.data.local.UgcChannelRecordDao;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.channel.CategoryLoadTask.CategoryCallback;
import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.Filter;
import com.alnolia.tv.data.URLRequest;
import com.alnolia.tv.util.ViewUtils;
import com.alnolia.tv.widget.GridAdapter;
import com.alnolia.tv.widget.GridAdapter.CaptionItem;
import com.alnolia.tv.widget.SimpleHorizontalListview;
import com.alnolia.tv.widget.SimpleHorizontalListview.ItemClickListener;
import com.alnolia.tv.widget.SimpleHorizontalListview.ItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class AddChannelActivity extends Activity {

	/**
	 * Category array indexed by the same row 0 position as channelTypes and categoryLabels; null
	 * or empty until loaded.
	 */
	Category[] categories;
	
	/**
	 * Selected position for each row, keyed 0 category, 1 genre, 2 area or school, 3 year, 4 sort;
	 * onCreate seeds all five keys with 0, so size() is 5 and a 0 entry means the row's first
	 * value.
	 */
	private SparseIntArray selectedIndices;

    private UgcChannelRecordDao channelDao;
	/**
	 * True when the latest row 0 event picked a different category than the stored one, which
	 * tells the listeners to reset rows 1 to 4 to their first item.
	 */
	private boolean categoryChanged = false;
	
	ProgressBar progressBar;
	/**
	 * These three arrays are parallel, with one slot per row in the key order of selectedIndices.
	 */
	private FilterAdapter[] filterAdapters;
	private FrameLayout[] filterWrappers;
	private SimpleHorizontalListview[] filterLists;

	private Button addButton;

	/**
	 * Channel types for row 0; the selected entry's value becomes the record's channel_type, and
	 * its label is shown through categoryLabels.
	 */
	private Filter.NamedValue[] channelTypes;
	private ArrayList<String> categoryLabels;
	private TextView filterTitle;

	private ArrayList<String> sortLabels;

	private ArrayList<String> genreLabels;
	private ArrayList<String> areaLabels;
	private ArrayList<String> yearLabels;
	/**
	 * Last summary built by the listeners, such as two labels joined by "+".
	 */
	private String filterSummary = "";
	/**
	 * Side-effect flags set by buildFilterSummary; each is true when its row is past position 0.
	 */
	private boolean hasGenreFilter;
	private boolean hasAreaFilter;
	private boolean hasYearFilter;
	/**
	 * Pending category fetch, cancelled and replaced if onCreate starts a new one.
	 */
	private CategoryLoadTask loadTask;
	
	/**
	 * Sets the decor view's window layout to MATCH_PARENT in both directions once attached, so the
	 * activity window spans the full width and height of the screen.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View rootView = getWindow().getDecorView();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindowManager().updateViewLayout(rootView, params);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userchannel_add_horizontal);
		// Reuses categories already fetched by the home screen; the load below only runs when this
		// static cache is null or empty.
		categories = HomeChannelFragment.categories;
		channelDao = new UgcChannelRecordDao(this);
		categoryLabels = new ArrayList<String>();
		sortLabels = new ArrayList<String>();
		genreLabels = new ArrayList<String>();
		areaLabels = new ArrayList<String>();
		yearLabels = new ArrayList<String>();
		selectedIndices = new SparseIntArray();
		// Seeds all five rows with position 0 before any listener or the add button reads them.
		for (int i = 0; i < 5; i++) {
			selectedIndices.put(i, 0);
		}
		loadChannelTypes();
		//初始化对象
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		addButton = (Button) findViewById(R.id.ugc_channel_btn_add);
		addButton.setOnClickListener(addClickListener);
		filterTitle = ViewUtils.findView(this, R.id.filter_list_title2);
		//设置筛选标识
		filterWrappers = new FrameLayout[5];
		filterWrappers[0] = (FrameLayout) findViewById(R.id.filter_wrapper0);
		filterWrappers[1] = (FrameLayout) findViewById(R.id.filter_wrapper1);
		filterWrappers[2] = (FrameLayout) findViewById(R.id.filter_wrapper2);
		filterWrappers[3] = (FrameLayout) findViewById(R.id.filter_wrapper3);
		filterWrappers[4] = (FrameLayout) findViewById(R.id.filter_wrapper4);
		//设置分类条件
		filterLists = new SimpleHorizontalListview[5];
		for (int i = 0; i < filterLists.length; i++) {
			// Rows are found by the resource names filter_list0 to filter_list4 and share the same
			// two listeners, which tell rows apart by the CaptionItem tag on each item view.
			filterLists[i] = (SimpleHorizontalListview) findViewById(ViewUtils.getIdentifier(this, "filter_list" + i));
			filterLists[i].setOnItemSelectedListener(itemSelectedListener);
			filterLists[i].setOnItemClickListener(itemClickListener);
		}

		// Each adapter keeps the list object passed here, so later clear and add calls on these
		// lists change what the row shows after its next populateItems.
		filterAdapters = new FilterAdapter[5];
		filterAdapters[0] = new FilterAdapter(this, categoryLabels, 0);
		filterLists[0].setAdapter(filterAdapters[0]);
		filterAdapters[1] = new FilterAdapter(this, genreLabels, 1);
		filterLists[1].setAdapter(filterAdapters[1]);
		filterAdapters[2] = new FilterAdapter(this, areaLabels, 2);
		filterLists[2].setAdapter(filterAdapters[2]);
		filterAdapters[3] = new FilterAdapter(this, yearLabels, 3);
		filterLists[3].setAdapter(filterAdapters[3]);
		filterAdapters[4] = new FilterAdapter(this, sortLabels, 4);
		filterLists[4].setAdapter(filterAdapters[4]);

		if (categories != null && categories.length > 0) {
			progressBar.setVisibility(View.GONE);
			refreshFilters();
		} else {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			// The result is posted with runOnUiThread so the field updates and view changes happen
			// on the UI thread whichever thread calls back; it is also stored in the static cache
			// so later openings skip the fetch.
			loadTask = new CategoryLoadTask(new CategoryCallback() {
				@Override
				public void onCategoriesLoaded(final Category[] categories) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AddChannelActivity.this.categories = categories;
							HomeChannelFragment.categories = categories;
							progressBar.setVisibility(View.GONE);
							refreshFilters();
						}
					});
				}
			});
			// Runs on the thread pool executor with channelTypes passed as the only argument
			// array.
			loadTask.executeOnExecutor(CategoryLoadTask.THREAD_POOL_EXECUTOR, new Filter.NamedValue[][] { channelTypes });
		}
	}

	/**
	 * Fills the row 0 labels from the default channel types in array order, so one row 0 position
	 * indexes channelTypes, categoryLabels and categories alike.
	 */
	private void loadChannelTypes() {
		ChannelTypeUtil.getInstance();
		channelTypes = ChannelTypeUtil.getDefaultFilters();
		for (int i = 0; i < channelTypes.length; i++) {
			categoryLabels.add(channelTypes[i].label);
		}
	}

    /**
     * Joins the labels of the chosen genre, area or school, year and sort values with "+",
     * skipping rows at position 0 and empty labels. Example: genre at 2 labeled "Comedy", area at
     * 0, year at 1 labeled "2012" and sort at 0 labeled "Hot" give "Comedy+2012+Hot". Returns an
     * empty string when categories are missing or every row is at 0, which the listeners use to
     * show the plain add caption.
     */
    private String buildFilterSummary() {
		StringBuilder builder = new StringBuilder();
		Category category  = null;
		if (categories != null && categories.length > 0) {
			category = categories[selectedIndices.get(0)];
		}
		if (category != null) {
			if (selectedIndices.get(1) > 0) {
				hasGenreFilter = true;
				String genreLabel = filterLabel(category, "genre", selectedIndices.get(1));
				if (!TextUtils.isEmpty(genreLabel)) {
					builder.append(genreLabel);
				}
			} else {
				hasGenreFilter = false;
			}
			if (selectedIndices.get(2) > 0) {
				hasAreaFilter = true;
				// Lesson channel types keep their second-row values in a filter named school
				// instead of area.
				String areaLabel = filterLabel(category, channelTypes[selectedIndices.get(0)].value.equals("lesson") ? "school" : "area", selectedIndices.get(2));
				if (!TextUtils.isEmpty(areaLabel)) {
					if (builder.length() > 0) {
						builder.append("+");
					}
					builder.append(areaLabel);
				}
			} else {
				hasAreaFilter = false;
			}
			if (selectedIndices.get(3) > 0) {
				hasYearFilter = true;
				String yearLabel = filterLabel(category, "year", selectedIndices.get(3));
				if (!TextUtils.isEmpty(yearLabel)) {
					if (builder.length() > 0) {
						builder.append("+");
					}
					builder.append(yearLabel);
				}
			} else {
				hasYearFilter = false;
			}
			// The sort label is added whenever any other filter is set, even at sort position 0;
			// on its own it appears only when a non-first sort is picked.
			if (hasGenreFilter || hasAreaFilter || hasYearFilter || selectedIndices.get(4) > 0) {
				String sortLabel = filterLabel(category, "sort", selectedIndices.get(4));
				if (!TextUtils.isEmpty(sortLabel)) {
					if (builder.length() > 0) {
						builder.append("+");
					}
					builder.append(sortLabel);
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Returns the label at index in the category's orders for "sort", or in the first filter whose
	 * name matches otherwise; null when the category, the filter or its values are missing.
	 */
	private static String filterLabel(Category category, String filterName, int index) {
		String valueLabel = null;
		if (category != null) {
			if ("sort".equals(filterName)) {
				final Filter sortFilter = category.orders;
				if (sortFilter != null && sortFilter.values != null && sortFilter.values.length > 0) {
					valueLabel = sortFilter.values[index].label;
				}
			} else {
				if (category.filters != null && category.filters.length > 0) {
					for (Filter filter : category.filters) {
						if (filter != null && filterName.equals(filter.name) && filter.values != null && filter.values.length > 0) {
							valueLabel =  filter.values[index].label;
							break;
						}
					}
				}
			}
		}
		return valueLabel;
	}

	/**
	 * Builds the list request URL from the channel type, the platform release and the app version
	 * code, then adds one query parameter per filter using the positions in selectedIndices.
	 */
	private String buildChannelUrl(Category category, String channelType) {
		String url = String.format(Locale.US,
				"http://list.pad.video.example/common_mobile_list/act,1/type,%s/os,kktv/osver,%s/productver,%s/",
				channelType, Build.VERSION.RELEASE, TVKankanApplication.versionCode);
		URLRequest request = new URLRequest(url, 1);
		// Sort, filter and page parameters are added only when the category has orders; pernum is
		// added either way.
		if (category.orders != null) {
			request.appendQueryParameter(category.orders.name,
					category.orders.values[selectedIndices.get(4)].value);
			if (category.filters != null) {
				for (Filter f : category.filters) {
					// A filter whose name is not genre, area, year or school is still sent, with
					// its first value.
					int selectedIndex = 0;
					if ("genre".equals(f.name)) {
						selectedIndex = selectedIndices.get(1);
					} else if ("area".equals(f.name)) {
						selectedIndex = selectedIndices.get(2);
					} else if ("year".equals(f.name)) {
						selectedIndex = selectedIndices.get(3);
					}
					//支持学校筛选
					else if("school".equals(f.name)){
						selectedIndex = selectedIndices.get(2);
					}
					// Each parameter takes the filter's own name, so area and school both read the
					// position of row 2.
					request.appendQueryParameter(f.name, f.values[selectedIndex].value);
				}
			}
			request.appendQueryParameter("page", 1);
		}
		// Page size fixed at 24 items.
		request.appendQueryParameter("pernum", 24);
		return request.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows the labels of the first category, redraws every row and puts focus on row 0; does
	 * nothing until categories exist.
	 */
	final void refreshFilters() {
		if (categories == null || categories.length <= 0) {
			return;
		}
		loadFiltersForCategory(0);
		for (int i = 0; i < filterLists.length; i++) {
			filterLists[i].populateItems();
		}
		filterLists[0].requestSelectedFocus();
	}

	/**
	 * Rebuilds the genre, area, year and sort label lists for the category at index. The lists are
	 * cleared first, so an out-of-range index or a null category leaves rows 1 to 4 empty.
	 */
	private void loadFiltersForCategory(int index) {
		genreLabels.clear();
		areaLabels.clear();
		yearLabels.clear();
		sortLabels.clear();

		if (categories == null || categories.length <= 0 || index >= categories.length || index < 0) {
			return;
		}
		Category category = categories[index];
		if (category != null) {
			// Sort labels come from the category orders and also from any filter named sort,
			// appended to the same list.
			final Filter sortFilter = category.orders;
			appendFilterLabels(sortLabels, sortFilter);
			final Filter[] filters = category.filters;
			if (filters != null && filters.length > 0) {
				for (int i = 0; i < filters.length; i++) {
					Filter f = filters[i];
					if ("genre".equals(f.name)) {
						appendFilterLabels(genreLabels, f);
					}
					// Area and school both fill row 2; whichever appears later in the filters also
					// decides the row title text.
					if ("area".equals(f.name)) {
						appendFilterLabels(areaLabels, f);
						filterTitle.setText(getResources().getString(R.string.ugc_filter_area));
					}
					if ("year".equals(f.name)) {
						appendFilterLabels(yearLabels, f);
					}
					if ("sort".equals(f.name)) {
						appendFilterLabels(sortLabels, f);
					}
					if("school".equals(f.name)){
						appendFilterLabels(areaLabels, f);
						filterTitle.setText(getResources().getString(R.string.ugc_filter_school));
					}
				}
			}
		}
	}

	/**
	 * Appends every value label of filter in order; adds nothing for a null filter or missing
	 * values.
	 */
	private static void appendFilterLabels(ArrayList<String> labels, Filter filter) {
		if (filter != null) {
			final Filter.NamedValue[] values = filter.values;
			if (values != null && values.length > 0) {
				for (int j = 0; j < values.length; j++) {
					labels.add(values[j].label);
				}
			}
		}
	}

	/**
	 * Adds the channel only when at least one of rows 1 to 4 is past its first position; a
	 * category alone shows a prompt toast and keeps the screen open.
	 */
	private OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean canAdd = false;
			// Starting at 1 skips the category row; size() is 5 because onCreate seeded every key.
			for (int i = 1; i < selectedIndices.size(); i++) {
				if (selectedIndices.get(i) > 0) {
					canAdd = true;
					break;
				}
			}
			if (!canAdd) {
				Toast.makeText(AddChannelActivity.this, "请选择条件组合后再添加", Toast.LENGTH_SHORT).show();
			} else {
				if (channelTypes == null || channelTypes.length <= 0) {
					Toast.makeText(AddChannelActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
				} else {
					UgcChannelRecord record = new UgcChannelRecord();
					Random random = new Random();
					// Picks background color index 0 or 1 at random.
					record.bgColor = random.nextInt(2);
					record.channel_type = channelTypes[selectedIndices.get(0)].value;
					record.url = buildChannelUrl(categories[selectedIndices.get(0)], record.channel_type);
					record.filter_group = buildFilterSummary();
					// An empty type, URL or summary shows a failure toast, and nothing is saved.
					if (TextUtils.isEmpty(record.channel_type) || TextUtils.isEmpty(record.url) || TextUtils.isEmpty(record.filter_group)) {
						Toast.makeText(AddChannelActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
					} else {
						channelDao.save(record);
						setResult(Activity.RESULT_OK);
					}
				}
				// The screen closes after both the save and the failure branches; RESULT_OK is set
				// only when the record was saved.
				finish();
			}
		}
	};

	/**
	 * Adapter for one row; it reads the shared label list on every call, and filterIndex says
	 * which key of selectedIndices its items belong to.
	 */
	final class FilterAdapter extends GridAdapter {

		private Activity activity;
		private LayoutInflater inflater;
		private int filterIndex;
		ArrayList<String> items; // 分类标签集合，例如：最热，最新等等

		public FilterAdapter(Activity context, ArrayList<String> filterItems, int fi) {
			activity = context;
			inflater = LayoutInflater.from(activity);
			filterIndex = fi;
			items = filterItems;
			if (items == null) {
				items = new ArrayList<String>();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position) {
			// Each item is a fresh Button tagged with a CaptionItem holding its row, position and
			// label, which the listeners and dispatchKeyEvent read back.
			Button view = (Button) inflater.inflate(R.layout.ugc_category_item, null);
			String filterLabel = items.get(position);
			view.setText(filterLabel == null ? "" : filterLabel);
			view.setTag(new CaptionItem(filterIndex, position, items.get(position)));
			return view;
		}

		@Override
		public int getItemWidth() {
			return AddChannelActivity.this.getResources().getDimensionPixelSize(R.dimen.ugc_category_item_width);
		}
	}

	/**
	 * On selection, highlights the wrapper of the item's row and clears the others, stores the
	 * position, reloads rows 1 to 4 when row 0 moves, and refreshes the add button caption.
	 */
	private ItemSelectedListener itemSelectedListener = new ItemSelectedListener() {
		@Override
		public void onItemSelected(View view, int position) {
			Object obj = view.getTag();
			CaptionItem item = (CaptionItem) obj;
			int fi = item.filterIndex;
			for (int i = 0; i < filterLists.length; i++) {
				if (i == fi) {
					filterWrappers[fi].setSelected(true);
					filterLists[fi].updateSelection();
				} else {
					filterWrappers[i].setSelected(false);
					filterLists[i].updateSelection();
				}
			}
			// Compares against the stored position before it is overwritten below, so reselecting
			// the same category keeps the other rows' choices.
			if (fi == 0) {
				if (selectedIndices.get(0) != position) {
					categoryChanged = true;
				} else {
					categoryChanged = false;
				}
			}
			selectedIndices.put(fi, position);
			if (fi == 0) {
				loadFiltersForCategory(position);
				// Rows 1 to 4 are repopulated on every row 0 event because loadFiltersForCategory
				// rewrote their lists; positions reset to 0 only when the category changed.
				for (int i = 1; i < filterLists.length; i++) {
					if (categoryChanged) {
						selectedIndices.put(i, 0);
						filterLists[i].setCurrentIndex(0);
					} 
					filterLists[i].populateItems();
				}
			}
			// Example caption: type label "Movie" and summary "Comedy+Hot" give the add_channel
			// text followed by "：Movie+Comedy+Hot".
			filterSummary = buildFilterSummary();
			if (!TextUtils.isEmpty(filterSummary)) {
				String channelType = categoryLabels.get(selectedIndices.get(0));
				addButton.setText(getResources().getString(R.string.add_channel) + "：" + channelType + "+" + filterSummary);
			} else {
				addButton.setText(getResources().getString(R.string.add_channel));
			}
		}
	};

	/**
	 * Same steps as itemSelectedListener, run when an item is clicked instead of selected.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Object obj = view.getTag();
			CaptionItem item = (CaptionItem) obj;
			int fi = item.filterIndex;
			for (int i = 0; i < filterLists.length; i++) {
				if (i == fi) {
					filterWrappers[fi].setSelected(true);
					filterLists[fi].updateSelection();
				} else {
					filterWrappers[i].setSelected(false);
					filterLists[i].updateSelection();
				}
			}
			if (fi == 0) {
				if (selectedIndices.get(0) != position) {
					categoryChanged = true;
				} else {
					categoryChanged = false;
				}
			}
			selectedIndices.put(fi, position);
			if (fi == 0) {
				loadFiltersForCategory(position);
				for (int i = 1; i < filterLists.length; i++) {
					if (categoryChanged) {
						selectedIndices.put(i, 0);
						filterLists[i].setCurrentIndex(0);
					} 
					filterLists[i].populateItems();
				}
			}
			filterSummary = buildFilterSummary();
			if (!TextUtils.isEmpty(filterSummary)) {
				String channelType = categoryLabels.get(selectedIndices.get(0));
				addButton.setText(getResources().getString(R.string.add_channel) + "：" + channelType + "+" + filterSummary);
			} else {
				addButton.setText(getResources().getString(R.string.add_channel));
			}
		}
	};

	/**
	 * Steers D-pad focus across the five rows and the add button. A vertical move between rows
	 * happens on key release: the press is consumed, so a held key moves only once. Keys not
	 * handled here go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final View focus = getCurrentFocus();
		if (focus == null) {
			return super.dispatchKeyEvent(event);
		}
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		switch (focus.getId()) {
		// From the add button only up does anything, returning focus to row 4; the other
		// directions are swallowed so focus stays on the button.
		case R.id.ugc_channel_btn_add:
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (action == KeyEvent.ACTION_DOWN) {
					return true;
				}
				filterLists[4].requestSelectedFocus();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				return true;
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				return true;
			}
			break;
		case R.id.ugc_item_btn:
			CaptionItem captionItem = (CaptionItem) focus.getTag();
			if (captionItem != null) {
				switch (captionItem.filterIndex) {
				case 0:
					// Row 0 is the top row, so up is swallowed.
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						filterLists[0].updateSelection();
						filterLists[1].requestSelectedFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						// Left on the first item and right on the last item are swallowed so focus
						// cannot leave the row sideways; other horizontal presses fall through to
						// the default dispatch.
						if (captionItem.position == 0) {
							return true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (captionItem.position == filterAdapters[0].items.size() - 1) {
							return true;
						}
					}
					break;
				case 1:
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						filterLists[1].updateSelection();
						filterLists[0].requestSelectedFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						filterLists[1].updateSelection();
						filterLists[2].requestSelectedFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (captionItem.position == 0) {
							return true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (captionItem.position == filterAdapters[1].items.size() - 1) {
							return true;
						}
					}
					break;
				case 2:
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						filterLists[2].updateSelection();
						filterLists[1].requestSelectedFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						filterLists[2].updateSelection();
						// The year row is skipped when the category has no year values, so focus
						// goes straight to the sort row.
						if (yearLabels.size() > 0) {
							filterLists[3].requestSelectedFocus();
						} else {
							filterLists[4].requestSelectedFocus();
						}
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (captionItem.position == 0) {
							return true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (captionItem.position == filterAdapters[2].items.size() - 1) {
							return true;
						}
					} 
					break;
				case 3:
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						filterLists[3].updateSelection();
						filterLists[2].requestSelectedFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						filterLists[3].updateSelection();
						filterLists[4].requestSelectedFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (captionItem.position == 0) {
							return true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (captionItem.position == filterAdapters[3].items.size() - 1) {
							return true;
						}
					}
					break;
				case 4:
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						filterLists[4].updateSelection();
						// Mirrors the skip above: up from the sort row goes to row 2 when the year
						// row is empty.
						if (yearLabels.size() > 0) {
							filterLists[3].requestSelectedFocus();
						} else {
							filterLists[2].requestSelectedFocus();
						}
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						if (action == KeyEvent.ACTION_DOWN) {
							return true;
						}
						// Clears the sort row's highlight before focus leaves the rows for the add
						// button.
						filterWrappers[4].setSelected(false);
						filterLists[4].updateSelection();
						addButton.requestFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (captionItem.position == 0) {
							return true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (captionItem.position == filterAdapters[4].items.size() - 1) {
							return true;
						}
					}
					break;
				}
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}
}

/*
 * Lets the user build a custom channel on a D-pad screen by choosing a type plus genre, area or
 * school, year and sort options, and saves it as a record. Five ListViews each show one label
 * list, and each list's chosen position is kept in selectedIndices under keys 0 to 4; the adapters
 * read it to highlight rows and the add button reads it to build the record. Category data comes
 * from CategoryCache or, when that is empty, from an async CategoryLoader, and choosing a type
 * refills the four label lists that the other adapters share. On add, the indices become a request
 * URL and a "+"-joined label summary, which are saved through the DAO before the activity
 * finishes. dispatchKeyEvent replaces default D-pad movement so focus skips empty lists and stays
 * inside a list at its ends.
 */
package com.alnolia.tv.channel;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.UgcChannelRecord;
import com.alnolia.data.local.UgcChannelRecordDao;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.util.ViewFinder;
import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.Filter;
import com.alnolia.tv.data.URLRequest;
import com.alnolia.tv.widget.ItemSelectionListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * 添加用户频道界面
 */
public class AddUserChannelActivity extends Activity implements AdapterView.OnItemClickListener {

    private CategoryLoader categoryLoader;
    /**
     * Slot k matches key k of selectedIndices and the adapter built with index k: 0 type, 1 genre,
     * 2 area or school, 3 year, 4 sort.
     */
    private ListView[] filterLists;
    private FilterAdapter[] filterAdapters;
    ProgressBar progressBar;
    private Button addButton;
    private TextView titleView;
    /**
     * Indexed by the same position as namedValues and typeLabels, because the loader is handed
     * namedValues; the chosen type position therefore picks the Category too.
     */
    Category[] categories;
    private UgcChannelRecordDao recordDao;
    private ArrayList<String> typeLabels;
    //视频类型  对应不同的请求url
    private Filter.NamedValue[] namedValues;
    //排序标签
    private ArrayList<String> sortLabels;
    //分类标签
    private ArrayList<String> genreLabels;
    //地区标签
    private ArrayList<String> areaLabels;
    //年份标签
    private ArrayList<String> yearLabels;
    //所选 各 各列表的下标
    private SparseIntArray selectedIndices;
    //当前焦点列表中所选的下标
    private int focusIndex = 0;
    //记录所选类型列表的下标 其余列表需要根据此来切换
    private int typeIndex = 0;


    //添加按钮的点击监听
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            boolean go = false;
            // Key 0 (type) is skipped, so at least one of the genre, area, year or sort lists must
            // have a position above 0; position 0 counts as no choice.
            for (int i = 1; i < selectedIndices.size(); i++) {
                if (selectedIndices.get(i) > 0) {
                    go = true;
                    break;
                }
            }
            if (!go) {
                showToast(AddUserChannelActivity.this, "请选择条件组合后再添加");
                return;
            }
            //创建记录  组装数据
            if (namedValues == null || namedValues.length <= 0) {
                showToast(AddUserChannelActivity.this, "添加失败");
                AddUserChannelActivity.this.finish();
                return;
            }
            // The type value and the URL both index by selectedIndices.get(0), so categories must
            // be at least as long as namedValues at that position.
            UgcChannelRecord channelRecord = new UgcChannelRecord();
            Random random = new Random();
            // nextInt(2) gives only 0 or 1.
            channelRecord.bgColor = random.nextInt(2);
            channelRecord.channel_type = namedValues[selectedIndices.get(0)].value;
            channelRecord.url = buildUrl(AddUserChannelActivity.this, categories[selectedIndices.get(0)], channelRecord.channel_type);
            channelRecord.filter_group = buildFilterGroup(AddUserChannelActivity.this);
            // buildFilterGroup returns "" when no chosen label resolves, and the record is then
            // rejected here rather than saved.
            if (TextUtils.isEmpty(channelRecord.channel_type) || TextUtils.isEmpty(channelRecord.url) || TextUtils.isEmpty(channelRecord.filter_group)) {
                showToast(AddUserChannelActivity.this, "添加失败");
            } else {
                // RESULT_OK is set only after a successful save; every other path finishes without
                // setting a result.
                recordDao.save(channelRecord);
                AddUserChannelActivity.this.setResult(Activity.RESULT_OK);
            }
            AddUserChannelActivity.this.finish();
        }
    };

    /**
     * Builds the list request for one type: fixed path segments carry the type value, the OS
     * release and the app version code, then query parameters follow. For example, with orders
     * present, filters genre, area and year, and indices {0:2, 1:3, 2:0, 3:1, 4:0}, it appends
     * orders.values[0], genre=values[3], area=values[0], year=values[1], page=1 and pernum=24.
     */
    static String buildUrl(AddUserChannelActivity activity, Category category, String channel_type) {
        String url = String.format(Locale.US, "http://list.pad.example/common_mobile_list/act,1/type,%s/os,kktv/osver,%s/productver,%s/", channel_type, Build.VERSION.RELEASE, TVKankanApplication.versionCode);
        URLRequest builder = new URLRequest(url, 1);
        //追加排序
        if (category.orders != null) {
            // The sort choice is read from key 4, and all filter parameters and page are added
            // only inside this branch, so a category without orders yields only pernum.
            builder.appendQueryParameter(category.orders.name, category.orders.values[activity.selectedIndices.get(4)].value);
            //追加filter列表
            if (category.filters != null) {
                for (Filter filter : category.filters) {
                    int filterIndex = 0;
                    // Any filter whose name is not matched below keeps index 0 and so always sends
                    // its first value; "school" shares key 2 with "area" because both fill the
                    // same list.
                    if ("genre".equals(filter.name)) filterIndex = activity.selectedIndices.get(1);
                    else if ("area".equals(filter.name)) filterIndex = activity.selectedIndices.get(2);
                    else if ("year".equals(filter.name)) filterIndex = activity.selectedIndices.get(3);
                    else if ("school".equals(filter.name)) filterIndex = activity.selectedIndices.get(2);
                    builder.appendQueryParameter(filter.name, filter.values[filterIndex].value);
                }
            }
            builder.appendQueryParameter("page", 1);
        }
        // pernum is appended whether or not the category has orders.
        builder.appendQueryParameter("pernum", 24);
        return builder.toString();
    }

    static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Joins the labels of every non-zero choice in the order genre, area or school, year, sort,
     * with "+" placed only between items. For example, genre position 2 and year position 5 give
     * "label2+label5". An empty result means nothing usable was chosen.
     */
    static String buildFilterGroup(AddUserChannelActivity activity) {
        StringBuilder builder = new StringBuilder();
        Category category;
        // Returns "" when no categories are loaded or the category at the chosen type position is
        // null; the assignment inside the condition sets category for the rest of the method.
        if (activity.categories == null || activity.categories.length <= 0 || ((category = activity.categories[activity.selectedIndices.get(0)]) == null))
            return "";
        if (activity.selectedIndices.get(1) > 0) {
            String tmp = findLabel(category, "genre", activity.selectedIndices.get(1));
            if (!TextUtils.isEmpty(tmp)) {
                builder.append(tmp);
            }
        }
        if (activity.selectedIndices.get(2) > 0) {
            // When the chosen type's value is "lesson", the key 2 choice is looked up in the
            // "school" filter instead of "area".
            String tmp = findLabel(category, activity.namedValues[activity.selectedIndices.get(0)].value.equals("lesson") ? "school" : "area", activity.selectedIndices.get(2));
            if (!TextUtils.isEmpty(tmp)) {
                // A separator is added only when earlier text exists, so a lone label carries no
                // leading "+".
                if (builder.length() > 0) builder.append("+");
                builder.append(tmp);
            }
        }
        if (activity.selectedIndices.get(3) > 0) {
            String tmp = findLabel(category, "year", activity.selectedIndices.get(3));
            if (!TextUtils.isEmpty(tmp)) {
                if (builder.length() > 0) builder.append("+");
                builder.append(tmp);
            }
        }
        if (activity.selectedIndices.get(4) > 0) {
            String tmp = findLabel(category, "sort", activity.selectedIndices.get(4));
            if (!TextUtils.isEmpty(tmp)) {
                if (builder.length() > 0) builder.append("+");
                builder.append(tmp);
            }
        }
        return builder.toString();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Forces the window to fill the screen once it is attached; changing the existing
        // LayoutParams has no effect until updateViewLayout re-applies them to the decor view.
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams l = (WindowManager.LayoutParams) decorView.getLayoutParams();
        l.width = ViewGroup.LayoutParams.MATCH_PARENT;
        l.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindowManager().updateViewLayout(decorView, l);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userchannel_add);
        // A cached array from an earlier load skips the network step entirely.
        categories = CategoryCache.categories;
        recordDao = new UgcChannelRecordDao(this);
        // 初始化数据
        this.typeLabels = new ArrayList<>();
        sortLabels = new ArrayList<>();
        genreLabels = new ArrayList<>();
        areaLabels = new ArrayList<>();
        yearLabels = new ArrayList<>();
        // Every key 0 to 4 is seeded with 0 before any adapter or click handler reads it, so get()
        // never relies on a missing key.
        selectedIndices = new SparseIntArray();
        for (int i = 0; i < 5; i++) {
            selectedIndices.put(i, 0);
        }
        // Must run before the adapters are built and before the loader starts, because it fills
        // typeLabels and sets namedValues, which the loader receives.
        loadTypes();
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        addButton = (Button) findViewById(R.id.ugc_channel_btn_add);
        addButton.setOnClickListener(addClickListener);
        this.titleView = ViewFinder.findView(this, R.id.filter_list_title2);
        this.filterLists = new ListView[5];
        for (int i = 0; i < filterLists.length; i++) {
            // The lists are found by resource name "filter_list0" to "filter_list4", so the layout
            // must define all five ids.
            filterLists[i] = (ListView) findViewById(ViewFinder.getIdentifier(this, "filter_list" + i));
            filterLists[i].setOnItemSelectedListener(itemSelectedListener);
            filterLists[i].setOnItemClickListener(this);
        }

        // Each adapter keeps a reference to one of the label lists, not a copy; loadFilters
        // refills those same lists, so a notifyDataSetChanged is enough to show new labels.
        this.filterAdapters = new FilterAdapter[5];
        filterAdapters[0] = new FilterAdapter(this, typeLabels, 0);
        filterLists[0].setAdapter(filterAdapters[0]);
        filterAdapters[1] = new FilterAdapter(this, genreLabels, 1);
        filterLists[1].setAdapter(filterAdapters[1]);
        filterAdapters[2] = new FilterAdapter(this, areaLabels, 2);
        filterLists[2].setAdapter(filterAdapters[2]);
        filterAdapters[3] = new FilterAdapter(this, yearLabels, 3);
        filterLists[3].setAdapter(filterAdapters[3]);
        filterAdapters[4] = new FilterAdapter(this, sortLabels, 4);
        filterLists[4].setAdapter(filterAdapters[4]);

        //启动异步任务加载数据、刷新界面
        if (categories == null || categories.length <= 0) {
            if (categoryLoader != null) {
                categoryLoader.cancel(true);
                categoryLoader = null;
            }
            //开启异步任务加载数据
            categoryLoader = new CategoryLoader(new CategoryLoader.CategoryLoadCallback() {
                @Override
                public void onCategoriesLoaded(final Category[] result) {
                    AddUserChannelActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            categories = result;
                            CategoryCache.categories = result;
                            progressBar.setVisibility(View.GONE);
                            refreshFilters();
                        }
                    });
                }
            });
            // namedValues is passed as the single array argument, so the loader works from the
            // same type list shown in list 0.
            categoryLoader.executeOnExecutor(CategoryLoader.THREAD_POOL_EXECUTOR, new Filter.NamedValue[][]{namedValues});
        } else {
            progressBar.setVisibility(View.GONE);
            refreshFilters();
        }
    }

    /**
     * 准备数据
     */
    private void loadTypes() {
        // FilterConfig.init() runs before getTypes(); the returned array becomes namedValues and
        // its labels fill typeLabels in the same order, keeping both aligned by position.
        FilterConfig.init();
        final Filter.NamedValue[] valueMap = FilterConfig.getTypes();
        namedValues = valueMap;
        for (int i = 0; i < valueMap.length; i++) {
            typeLabels.add(valueMap[i].label);
        }
    }

    /**
     * Maps a list position back to its label: "sort" reads category.orders, and any other name
     * uses the first filter with that name that has values. It returns null when the category,
     * filter or values are missing.
     */
    private static String findLabel(Category category, String name, int pos) {
        Filter f;
        if (category != null) {
            if ("sort".equals(name)) {
                if ((f = category.orders) != null && f.values != null && f.values.length > 0) {
                    return f.values[pos].label;
                }
            } else if (category.filters != null && category.filters.length > 0) {
                // Only the first matching filter is used, so a duplicated filter name resolves to
                // its earliest entry.
                for (Filter f2 : category.filters) {
                    if (f2 != null && name.equals(f2.name) && f2.values != null && f2.values.length > 0) {
                        return f2.values[pos].label;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private ItemSelectionListener itemSelectedListener = new ItemSelectionListener() {

        @Override
        public final void setOnScrollListener(AbsListView.OnScrollListener l) {
            super.setOnScrollListener(l);
        }

        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            super.onItemSelected(parent, view, position, id);
            // dispatchKeyEvent compares focusIndex with the first and last positions to stop focus
            // at a list's ends.
            focusIndex = position;
            FilterAdapter adapter = (FilterAdapter) parent.getAdapter();
            int fid = adapter.getIndex();
            selectedIndices.put(fid, position);
            parent.setSelection(position);
            // Redraws the list so getView recolours the newly chosen row.
            adapter.notifyDataSetChanged();
            // A new type swaps the genre, area, year and sort label lists. Their old indices in
            // selectedIndices are reset to 0 when the type changes.
            if (fid == 0) {
                if (position != typeIndex) {
                    for (int i = 1; i < filterLists.length; i++) {
                        selectedIndices.put(i, 0);
                    }
                }
                // The type position is also the category index, so loadFilters rebuilds the four
                // label lists for that category even when the same type is chosen again.
                typeIndex = position;
                loadFilters(position);
                // Lists 1 to 4 are refreshed after the rebuild because their shared label lists
                // were cleared and refilled.
                for (int i = 1; i < filterLists.length; i++) {
                    ((BaseAdapter) (AddUserChannelActivity.this.filterLists[i].getAdapter())).notifyDataSetChanged();
                }
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
            super.onNothingSelected(parent);
        }
    };


    /**
     * Serves one of the five lists; index tells getView which key of selectedIndices marks that
     * list's chosen row.
     */
    final class FilterAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private ArrayList<String> labels;
        /**
         * 当前列表的序号
         */
        private int index;

        @Override
        public final Object getItem(int position) {
            // With no labels, getItem returns null and getCount returns 0, so an empty list shows
            // no rows.
            return (!hasNoLabels()) ? labels
                    .get(position) : null;
        }

        public final int getIndex() {
            return index;
        }

        public FilterAdapter(Activity activity, ArrayList<String> labels, int index) {
            this.activity = activity;
            this.inflater = this.activity.getLayoutInflater();
            this.labels = labels;
            this.index = index;
        }

        private boolean hasNoLabels() {
            return (labels == null) || (labels.size() <= 0);
        }

        @Override
        public final int getCount() {
            return (!hasNoLabels()) ? labels.size() : 0;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call and convertView is not reused; the tag records
            // which list the row belongs to.
            final View view = inflater.inflate(R.layout.filter_list_item, null);
            view.setTag(Integer.valueOf(index));
            final TextView textView = (TextView) view.findViewById(R.id.filter_tv_list_item);
            //让滚动字幕开始滚动
            textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Selecting the TextView after each layout pass keeps its scrolling text
                    // running.
                    textView.setSelected(true);
                }
            });
            // The text is set only when the position is within the current labels, which guards
            // rows requested while a list is being refilled.
            if (position < labels.size()) {
                textView.setText(labels.get(position));
            }
            // The chosen row gets the filter_title colour and every other row white, so the
            // highlight follows selectedIndices rather than focus.
            if (position == selectedIndices.get(index)) {
                textView.setTextColor(AddUserChannelActivity.this.getResources().getColor(R.color.filter_title));
            } else {
                textView.setTextColor(AddUserChannelActivity.this.getResources().getColor(R.color.white));
            }
            return view;
        }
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
     * Does nothing until categories exist; it then shows the first type's filters, matching the
     * initial selection of 0, and refreshes all five lists.
     */
    final void refreshFilters() {
        if (categories != null && categories.length > 0) {
            loadFilters(0);
            for (int i = 0; i < filterLists.length; i++) {
                ((BaseAdapter) (filterLists[i].getAdapter())).notifyDataSetChanged();
            }
        }
    }

    /**
     * The four lists are cleared before the bounds check, so an out-of-range index or a null
     * category leaves them empty instead of stale.
     */
    private void loadFilters(int index) {
        this.genreLabels.clear();
        this.areaLabels.clear();
        this.yearLabels.clear();
        this.sortLabels.clear();
        if (this.categories == null || this.categories.length <= 0 || index >= this.categories.length || index < 0)
            return;
        Category category = this.categories[index];
        if (category != null) {
            // 添加排序信息
            Filter orders = category.orders;
            // Sort labels come from orders first; a filter named "sort" appends more labels after
            // them.
            addLabels(this.sortLabels, orders);
            // 添加筛选信息
            Filter[] filters = category.filters;
            if (filters != null && filters.length > 0) {
                Filter f = null;
                for (int i = 0; i < filters.length; i++) {
                    f = filters[i];
                    // Each filter is tested against every name, and a name that matches nothing is
                    // ignored.
                    if ("genre".equals(f.name)) {
                        addLabels(this.genreLabels, f);
                    }
                    if ("area".equals(f.name)) {
                        addLabels(this.areaLabels, f);
                        // The column title follows whichever of "area" or "school" appears last,
                        // because both set it.
                        titleView.setText(f.label);
                    }
                    if ("year".equals(f.name)) {
                        addLabels(this.yearLabels, f);
                    }
                    if ("sort".equals(f.name)) {
                        addLabels(this.sortLabels, f);
                    }
                    // 针对课件类型中，地区改为学校
                    if ("school".equals(f.name)) {
                        // Both "school" and "area" fill areaLabels, so a category that holds both
                        // shows them in one list.
                        addLabels(this.areaLabels, f);
                        titleView.setText(f.label);
                    }
                }
            }
        }
    }

    /**
     * A null filter or empty values adds nothing; labels are appended in value order, which keeps
     * positions aligned with filter.values.
     */
    private static void addLabels(ArrayList<String> labels, Filter filter) {
        if (filter != null) {
            Filter.NamedValue[] values = filter.values;
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    labels.add(values[i].label);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        View current = getCurrentFocus();
        // Holds the key action; ACTION_DOWN presses are consumed on the handled keys, and focus
        // moves only on the release.
        int downed = e.getAction();
        int keyCode = e.getKeyCode();
        switch (current.getId()) {
            case R.id.filter_list0:
                // Right jumps to the nearest list to the right that has labels. For example, with
                // no genre labels but some area labels, releasing Right on list 0 focuses list 2.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (downed == KeyEvent.ACTION_DOWN) {
                        break;
                    }
                    if (genreLabels.size() > 0) {
                        focusGenreList();
                        break;
                    } else if (areaLabels.size() > 0) {
                        focusAreaList();
                        break;
                    } else if (yearLabels.size() > 0) {
                        focusYearList();
                        break;
                    } else if (sortLabels.size() > 0) {
                        focusSortList();
                        break;
                    }
                }
                // In list 0 the chosen position is typeIndex, so Down on the last type is consumed
                // and the last row is re-selected instead of letting focus leave the list.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && typeIndex == typeLabels.size() - 1) {
                    if (downed != KeyEvent.ACTION_DOWN) {
                        filterLists[0].setSelection(typeLabels.size() - 1);
                        filterAdapters[0].notifyDataSetChanged();
                    }
                    break;
                }
                // Up on the first type is consumed so focus cannot leave the top of the list.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && typeIndex == 0) {
                    break;
                }
                // Every other key, including Right when all four lists are empty, is passed to the
                // framework.
                return super.dispatchKeyEvent(e);
            case R.id.filter_list1:
                // Left from the genre list always returns to the type list, which always has
                // labels.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                    if (downed != KeyEvent.ACTION_DOWN) {
                        focusTypeList();
                    }
                    break;
                } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (downed == KeyEvent.ACTION_DOWN) {
                        break;
                    }
                    if (areaLabels.size() > 0) {
                        focusAreaList();
                        break;
                    } else if (yearLabels.size() > 0) {
                        focusYearList();
                        break;
                    } else if (sortLabels.size() > 0) {
                        focusSortList();
                        break;
                    }
                }
                // Same end-of-list handling as list 0, but it uses focusIndex, the position last
                // selected in the focused list.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && focusIndex == genreLabels.size() - 1) {
                    if (downed != KeyEvent.ACTION_DOWN) {
                        filterLists[1].setSelection(genreLabels.size() - 1);
                        filterAdapters[1].notifyDataSetChanged();
                    }
                    break;
                }
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && focusIndex == 0) {
                    break;
                }
                return super.dispatchKeyEvent(e);
            case R.id.filter_list2:
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                    if (downed != KeyEvent.ACTION_DOWN) {
                        if (genreLabels.size() > 0) {
                            focusGenreList();
                            break;
                        }
                        focusTypeList();
                    }
                    break;
                } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (downed == KeyEvent.ACTION_DOWN) {
                        break;
                    }
                    if (yearLabels.size() > 0) {
                        focusYearList();
                        break;
                    } else if (sortLabels.size() > 0) {
                        focusSortList();
                        break;
                    }
                }
                // Down on the last area or school row is consumed and that row is re-selected.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && focusIndex == areaLabels.size() - 1) {
                    if (downed != KeyEvent.ACTION_DOWN) {
                        filterLists[2].setSelection(areaLabels.size() - 1);
                        filterAdapters[2].notifyDataSetChanged();
                    }
                    break;
                }
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && focusIndex == 0) {
                    break;
                }
                return super.dispatchKeyEvent(e);
            case R.id.filter_list3:
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                    if (downed != KeyEvent.ACTION_DOWN) {
                        if (areaLabels.size() > 0) {
                            focusAreaList();
                            break;
                        } else if (genreLabels.size() > 0) {
                            focusGenreList();
                            break;
                        }
                        focusTypeList();
                    }
                    break;
                } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (downed == KeyEvent.ACTION_DOWN) {
                        break;
                    }
                    if (sortLabels.size() > 0) {
                        focusSortList();
                        break;
                    }
                }
                // Down on the last year row is consumed and that row is re-selected.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && focusIndex == yearLabels.size() - 1) {
                    if (downed != KeyEvent.ACTION_DOWN) {
                        filterLists[3].setSelection(yearLabels.size() - 1);
                        filterAdapters[3].notifyDataSetChanged();
                    }
                    break;
                }
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && focusIndex == 0) {
                    break;
                }
                return super.dispatchKeyEvent(e);
            case R.id.filter_list4:
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                    if (downed != KeyEvent.ACTION_DOWN) {
                        if (yearLabels.size() > 0) {
                            focusYearList();
                            break;
                        } else if (areaLabels.size() > 0) {
                            focusAreaList();
                            break;
                        } else if (genreLabels.size() > 0) {
                            focusGenreList();
                            break;
                        }
                        focusTypeList();
                    }
                    break;
                }
                // The sort list is the rightmost column, so it handles only Left and Up here;
                // Right and Down go to the framework.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && focusIndex == 0) {
                    break;
                }
                return super.dispatchKeyEvent(e);
            case R.id.ugc_channel_btn_add:
                // Left or Up released on the button returns to the sort list when it has labels.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                    if (downed == KeyEvent.ACTION_DOWN) {
                        break;
                    }
                    if (sortLabels.size() > 0) {
                        focusSortList();
                        break;
                    }
                } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    break;
                }
            // When Left or Up is released on the button and the sort list is empty, control falls
            // through to this branch and the framework handles the key.
            default:
                return super.dispatchKeyEvent(e);
        }
        // Every path that breaks out of the switch reports the key as consumed.
        return true;
    }

    /**
     * Each focus helper follows the same steps: focus the list, restore focusIndex to that list's
     * stored choice so the edge checks use it, select that row and redraw the highlight.
     */
    private void focusSortList() {
        filterLists[4].requestFocus();
        // Without this reset, focusIndex would still hold the position from the previously focused
        // list.
        focusIndex = selectedIndices.get(4);
        filterLists[4].setSelection(selectedIndices.get(4));
        // The redraw lets getView recolour the chosen row after focus moves.
        filterAdapters[4].notifyDataSetChanged();
    }

    private void focusYearList() {
        filterLists[3].requestFocus();
        focusIndex = selectedIndices.get(3);
        filterLists[3].setSelection(selectedIndices.get(3));
        filterAdapters[3].notifyDataSetChanged();
    }

    private void focusAreaList() {
        filterLists[2].requestFocus();
        focusIndex = selectedIndices.get(2);
        filterLists[2].setSelection(selectedIndices.get(2));
        filterAdapters[2].notifyDataSetChanged();
    }

    private void focusTypeList() {
        filterLists[0].requestFocus();
        focusIndex = selectedIndices.get(0);
        filterLists[0].setSelection(selectedIndices.get(0));
        filterAdapters[0].notifyDataSetChanged();
    }

    private void focusGenreList() {
        filterLists[1].requestFocus();
        focusIndex = selectedIndices.get(1);
        filterLists[1].setSelection(selectedIndices.get(1));
        filterAdapters[1].notifyDataSetChanged();
    }
}

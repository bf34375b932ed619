/*
 * Shows one channel's catalogue as a grid of posters on a remote-driven screen, with a genre list
 * beside it and a filter panel above it. onCreate reads the channel type and any preset category
 * parameters from the arguments, and builds the adapter, the ChannelHandler and the MovieLoader
 * that share them. onCreateView wires the views and starts a CategoryLoadTask; its callback
 * applies the presets, fills the genre list and asks the MovieLoader for the first page. The
 * loader reports back through ChannelHandler messages, which switch the visible state view and
 * move focus. Key events forwarded by MovieListActivity move focus between panel, list and grid,
 * and FilterSelectActivity returns new order and filter choices through onActivityResult. The
 * fields filterType, pageIndex, pageIndexes, loadedFlags and filterIndexes are the shared paging
 * and filter state that every path reads and resets.
 */
package com.alnolia.tv.homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.MovieType;
import com.alnolia.util.StringUtils;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.ChannelType;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Filter;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.util.ViewUtils;
import com.alnolia.tv.widget.ScrollEndDetector;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 影视节目表Fragment
 */
public class ChannelFragment extends BaseFragment
        implements MovieListActivity.KeyEventListener,
        MovieListActivity.KeyDownListener {

    /**
     * Static so the static ChannelHandler can log through it without holding the fragment.
     */
    static final Logger LOG = Logger.getLogger(ChannelFragment.class.getName());

    private ProgressBar loadingProgress;
    private View loadingMoreLayout;
    private View emptyView;
    private RelativeLayout notFoundLayout;
    private ImageButton reloadButton;
    /**
     * Maps each STATE_ constant to the view that showState makes visible. It is filled in
     * onCreateView, so showState must not run before the views are inflated.
     */
    private SparseArray<View> stateViews;

    /**
     * Keyed by order index (filterType) and set to true once the handler receives a successful
     * page for that order. loadMovies skips the full loading screen for orders already flagged. It
     * is cleared whenever a genre or filter change invalidates every order's results.
     */
    private SparseBooleanArray loadedFlags;
    /**
     * Built lazily on the first click on a paid item and then reused; its title and message are
     * set again before each show.
     */
    private AlertDialog priceDialog;

    // state
    private int state;
    // indicate first load finish
    boolean loadFinished;
    /**
     * Set to null in onDestroy; the handler itself holds the fragment only weakly.
     */
    private ChannelHandler messageHandler;

    /** --------------------Show movies-------------------- **/
    private MovieAdapter movieAdapter;
    /** The View for movies */
    GridView movieGrid;
    /**
     * Optional category URL from the "URL" argument; when it is null, loadCategory asks DataProxy
     * for the channel's URL instead.
     */
    private String url;// channel 对应的url
    private String channelType;
    /**
     * Numeric channel code worked out in onCreate and passed on to the detail page and to
     * PlayLauncher.
     */
    private String referer;
    private View filterPanel;
    private TextView filterText;
    private TextView menuTipsText;

    /** the selected order index */
    int filterType;
    /** the selected index of each filter */
    private List<Integer> filterIndexes;

    /**
     * 1-based page of the active order. loadMoreIfNeeded advances it, and the handler steps it
     * back when a later page fails.
     */
    int pageIndex;
    /**
     * Remembers the page for each order index so that switching orders in onActivityResult
     * restores it. Only keys 0, 1 and 2 are seeded with 1; SparseIntArray.get returns 0 for any
     * key never put.
     */
    SparseIntArray pageIndexes;

    private ImageView arrowUp;
    private ImageView arrowDown;

    private ListView navList;
    NavAdapter navAdapter;
    /**
     * Values of the category's "genre" filter, in filter order, backing NavAdapter. A row position
     * therefore equals that filter's value index. The list stays empty until the category loads.
     */
    ArrayList<Filter.NamedValue> navItems;
    /**
     * Null until CategoryLoadTask delivers a result; loadCategory starts a task only while it is
     * null.
     */
    Category category;
    private CategoryLoadTask loadTask;
    MovieLoader movieLoader;
    private String categoryInfo; // category+url参数的字符串

    private String selectedLabel = "全部";
    /**
     * Index of the genre last clicked, or after a filter-screen result the first filter's index;
     * focus returns to this row when leaving the grid.
     */
    int selectedNavIndex = 0;
    /**
     * Row highlighted in the nav list, which may differ from the clicked row; it stays -1 until
     * the first selection event and is used when DPAD_DOWN enters the list from the filter panel.
     */
    private int selectedFilterIndex = -1;
    /**
     * Preset key to value pairs parsed from category_info and applied to the category once it
     * loads.
     */
    private HashMap<String, String> categoryParams = new HashMap<String, String>();
    /**
     * Last visible grid position seen by loadMoreIfNeeded, so that staying at the same bottom row
     * does not trigger another page. The handler resets it to 0 after a failed page so the next
     * scroll retries.
     */
    int lastVisiblePosition = 0;
    /**
     * Grid cell currently scaled up; it is shrunk back when another cell is selected or focus
     * leaves the grid.
     */
    private View focusedView;
    /**
     * Grid position restored whenever focus returns to the grid; a genre or filter change resets
     * it to 0.
     */
    private int focusedPosition;
    private TextView titleText;
    private ImageView titleIcon;

    public final int getSelectedNavIndex() {
        return selectedNavIndex;
    }

    public final int getSelectedFilterIndex() {
        return selectedFilterIndex;
    }

    /**
     * Returns false before onCreateView has created the list.
     */
    public final boolean isNavListFocused() {
        if (navList == null) {
            return false;
        }
        return navList.isFocused();
    }

    /**
     * Argument parsing and derived state must be complete before onCreateView, which reads
     * channelType, movieAdapter and movieLoader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelType = getArguments().getString("channel_tab_info", null);
        categoryInfo = getArguments().getString("category_info_key", null);
        // category_info is a slash-separated list of "key,value" entries. For example
        // "type,tv/genre,x" puts type→tv and genre→x into categoryParams, and because the first
        // entry starts with "type" it also makes channelType "tv". Entries with an empty key or
        // value are skipped, and any comma parts after the second are ignored.
        if (!StringUtils.isEmpty(categoryInfo)) {
            String[] categoryParamArray = categoryInfo.split("/");
            if (categoryParamArray != null && categoryParamArray.length != 0) {
                for (int i = 0; i < categoryParamArray.length; i++) {
                    if (!StringUtils.isEmpty(categoryParamArray[i])) {
                        String[] param = categoryParamArray[i].split(",");
                        if (param != null && param.length > 1 && !StringUtils.isEmpty(param[0])
                                && !StringUtils.isEmpty(param[1])) {
                            categoryParams.put(param[0], param[1]);
                            if (categoryParamArray[i].startsWith("type")) {
                                channelType = param[1];
                            }
                        }
                    }
                }
            }
        }
        url = getArguments().getString("URL");
        // map the channel type to its numeric code used as referer
        String channelNumber = channelType;
        // channelType must be non-null here, coming either from the arguments or from a "type"
        // entry, because equals is called on it. For example "teleplay" becomes "1" and "vip"
        // becomes "103"; a type not listed is kept unchanged as the referer.
        if (channelNumber.equals("movie")) {
            channelNumber = "0";
        } else if (channelNumber.equals("teleplay")) {
            channelNumber = "1";
        } else if (channelNumber.equals("tv")) {
            channelNumber = "2";
        } else if (channelNumber.equals("anime")) {
            channelNumber = "3";
        } else if (channelNumber.equals("vip")) {
            channelNumber = "103";
        } else if (channelNumber.equals("video")) {
            channelNumber = "4";
        } else if (channelNumber.equals("documentary")) {
            channelNumber = "5";
        } else if (channelNumber.equals("lesson")) {
            channelNumber = "6";
        } else if (channelNumber.equals("mtv")) {
            channelNumber = "7";
        } else if (channelNumber.equals("ph")) {
            channelNumber = "8";
        }
        this.referer = channelNumber;
        // The adapter starts empty and is filled through the MovieLoader.
        movieAdapter = new MovieAdapter(getActivity().getApplicationContext(),
                new ArrayList<Movie>());
        movieAdapter.setOnItemClickListener(movieItemClickListener);
        // 4 matches the setNumColumns(4) applied to video-style grids in onCreateView; every other
        // channel uses 5.
        int pageSize = isVideoChannel(channelType) ? 4 : 5;
        // The handler is created before the loader because the loader is given it to post its
        // results.
        messageHandler = new ChannelHandler(this);
        movieLoader = new MovieLoader(movieAdapter, messageHandler, channelType);
        movieLoader.setColumnCount(pageSize);

        // Starting point is the first order on page 1, with state 0, which matches no state view.
        filterType = 0;
        pageIndex = 1;
        state = 0;
        pageIndexes = new SparseIntArray();
        pageIndexes.put(0, 1);
        pageIndexes.put(1, 1);
        pageIndexes.put(2, 1);
        loadedFlags = new SparseBooleanArray();
        filterIndexes = new ArrayList<Integer>();
        // Tells the host activity a channel fragment exists, but only when the host is of that
        // type.
        FragmentActivity activity = getActivity();
        if (activity instanceof KankanActivity) {
            ((KankanActivity) activity).onChannelFragmentCreated();
        }
    }

    /**
     * loadCategory is called last, after stateViews and the adapters exist, because it immediately
     * calls showState and its callback fills navItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel, container, false);
        titleIcon = (ImageView) view.findViewById(R.id.title_icon);
        titleText = (TextView) view.findViewById(R.id.title_text);
        menuTipsText = (TextView) view.findViewById(R.id.menu_tips);

        movieGrid = (GridView) view.findViewById(R.id.gv_channel_list);
        emptyView = view.findViewById(R.id.empty_view);
        // The reload button sits inside the empty view and is kept hidden.
        reloadButton = (ImageButton) emptyView.findViewById(R.id.empty_reload);
        reloadButton.setVisibility(View.GONE);
        loadingProgress = (ProgressBar) view.findViewById(R.id.channel_loading_progress);
        notFoundLayout = (RelativeLayout) view.findViewById(R.id.channel_not_found_layout);
        loadingMoreLayout = view.findViewById(R.id.channel_loading_more_layout);

        SparseArray<View> viewArray = new SparseArray<View>();
        viewArray.put(STATE_LOADING, loadingProgress);
        viewArray.put(STATE_EMPTY, emptyView);
        viewArray.put(STATE_FOCUS, movieGrid);
        viewArray.put(STATE_NOTFOUND, notFoundLayout);
        stateViews = viewArray;

        /** find the filter panel */
        filterPanel = view.findViewById(R.id.filter_panel);
        filterPanel.setOnClickListener(filterPanelClickListener);
        filterText = (TextView) view.findViewById(R.id.movielist_tv_filtergroup);
        filterText.setText("全部");
        arrowDown = ViewUtils.findView(view, R.id.arrow_down);
        arrowUp = ViewUtils.findView(view, R.id.arrow_up);

        /** find the genre group */
        navList = (ListView) view.findViewById(R.id.nav_list);
        // The scroll listener is attached through the selection listener so that the nav list's up
        // and down arrows follow scrolling.
        navItemSelectedListener.attach(navList, scrollListener);
        navList.setOnItemSelectedListener(navItemSelectedListener);
        navList.setOnItemClickListener(navItemClickListener);

        navItems = new ArrayList<Filter.NamedValue>();
        navAdapter = new NavAdapter(this, getActivity().getLayoutInflater(),
                navItems);
        navList.setAdapter(navAdapter);

        // Colours characters 1 to 3 of the menu tips string (the end index 4 is exclusive); the
        // string needs at least four characters or setSpan throws.
        String strMenuTips = getResources().getString(R.string.menu_tips);
        SpannableString spannable = new SpannableString(strMenuTips);
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.menu_tips_highlight)), 1, 4,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        menuTipsText.setText(spannable);

        // Video and mtv channels get 4 narrower columns; other channels keep the layout's column
        // count and only get extra vertical spacing.
        boolean isVideoChannel = isVideoChannel(channelType);
        // 调整grid的布局
        if (isVideoChannel) {
            movieGrid.setNumColumns(4);
            movieGrid.setColumnWidth(getResources().getDimensionPixelSize(
                    R.dimen.video_gridview_item_image_width_short_outline));
        } else {
            movieGrid.setVerticalSpacing(getResources().getDimensionPixelSize(
                    R.dimen.video_gridview_vertical_spacing));
        }

        movieGrid.setAdapter(movieAdapter);
        movieGrid.setOnItemSelectedListener(movieItemSelectedListener);
        movieItemSelectedListener.attach(movieGrid, new ScrollEndDetector(new ScrollEndListener(this)));
        movieGrid.setOnItemClickListener(movieItemClickListener);
        // The icon is picked by channel type, with the movie icon as the fallback for "movie",
        // "vip" and any other type.
        if (titleIcon != null && titleText != null) {
            // set icon
            int iconRssId;
            if (channelType.equals("teleplay")) {
                iconRssId = R.drawable.list_icon_tv;
            } else if (channelType.equals("anime")) {
                iconRssId = R.drawable.list_icon_anim;
            } else if (channelType.equals("tv")) {
                iconRssId = R.drawable.list_icon_variety;
            } else if (channelType.equals("documentary")) {
                iconRssId = R.drawable.list_icon_documentary;
            } else if (channelType.equals("lesson")) {
                iconRssId = R.drawable.list_icon_opencource;
            } else if (channelType.equals("ph")) {
                iconRssId = R.drawable.list_icon_video_clips;
            } else if (channelType.equals("video")) {
                iconRssId = R.drawable.list_icon_video;
            } else if (channelType.equals("mtv")) {
                iconRssId = R.drawable.list_icon_mtv;
            } else {
                iconRssId = R.drawable.list_icon_movie;
            }

            String title = ChannelType.getName(channelType);
            SpannableString ss = new SpannableString(title);
            // Titles longer than three characters are drawn entirely at the smaller size.
            if (title.length() > 3) {
                ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
                        R.dimen.fragment_channel_back_icon_text_size_small), false), 0,
                        title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            titleText.setText(ss);
            titleIcon.setImageResource(iconRssId);
        }
        // load category
        loadCategory(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The host is cast to MovieListActivity to receive MENU and directional keys; any other
        // host activity throws ClassCastException here.
        super.onActivityCreated(savedInstanceState);
        ((MovieListActivity) getActivity()).setKeyDownListener((MovieListActivity.KeyDownListener) this);
        ((MovieListActivity) getActivity()).setKeyEventListener((MovieListActivity.KeyEventListener) this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Cancels the loader and the category task and stops PlayLauncher, so that no load result or
     * playback outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        movieLoader.cancelLoad();
        cancelCategoryLoad();
        PlayLauncher.stop();
        messageHandler = null;
    }

    /**
     * Calling equals on the literal makes a null type simply count as not a video channel.
     */
    private static boolean isVideoChannel(String channeltype) {
        return "video".equals(channeltype) ||
                "mtv".equals(channeltype);
    }

    /**
     * Acts only while loadFinished and movieLoader.isLoading() both hold. It shows the
     * loading-more bar when pageIndex is still below the total page count. It then reacts only
     * when the grid's last visible item is its last item and differs from the previous call.
     */
    void loadMoreIfNeeded() {
        if (loadFinished && movieLoader.isLoading()) {
            int pageCount = movieLoader.getTotalPages();
            if (pageIndex < pageCount) {
                setLoadingMoreVisible(true);
            } else {
                setLoadingMoreVisible(false);
            }
            int lastVisible = movieGrid.getLastVisiblePosition();
            LOG.debug("mLastVisiblePosition={},lastVisiblePosition={}", lastVisiblePosition,
                    lastVisible);
            // If the last row is the loader's last index, it requests the next page; otherwise,
            // when the loader holds more items than the grid shows, it only refreshes the adapter.
            if (movieGrid.getCount() - 1 == lastVisible && lastVisiblePosition != lastVisible) {
                if (lastVisible == movieLoader.getLastIndex()) {
                    pageIndex++;
                    pageIndexes.put(filterType, pageIndex);
                    // Example: with 3 pages and pageIndex 3, the step makes it 4, so it is clamped
                    // back to 3 and the end-of-list toast appears. A single-page list (pageIndex
                    // 1) stays silent.
                    if (pageIndex <= pageCount) {
                        loadFinished = false;
                        loadMovies(false, false);
                    } else {
                        pageIndex = pageCount;
                        if (pageIndex != 1) {
                            showToast(getResources().getString(R.string.channel_has_reached_end),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                } else if (movieGrid.getCount() < movieLoader.getItemCount()) {
                    setLoadingMoreVisible(false);
                    LOG.info("update movie info list.");
                    movieLoader.refresh(channelType);
                }
            }
            // Recorded on every call so the same bottom position does not request a page twice.
            lastVisiblePosition = lastVisible;
        }
    }

    /**
     * Always shows the loading state first. A task starts only when no category is cached, and any
     * earlier task is cancelled before a new one starts.
     */
    private void loadCategory(final boolean loadmore) {
        showState(STATE_LOADING);
        if (null == category) {
            cancelCategoryLoad();
            // The callback receives the loaded category, or null, and either continues into
            // loadMovies or shows the empty state.
            loadTask = new CategoryLoadTask(new CategoryLoadTask.CategoryCallback() {
                        @Override
                        public void onCategoryLoaded(Category category) {
                            ChannelFragment.this.category = category;
                            if (ChannelFragment.this.category != null) {
                                LOG.info("start to load movie info url.");
                                // Each preset key either selects the matching value in the order
                                // filter or in any filter of that name. A value with no match
                                // leaves that filter's index unchanged.
                                if (!categoryParams.isEmpty()) {
                                    for (String key : categoryParams.keySet()) {
                                        String value = categoryParams.get(key);
                                        if (key.equals(ChannelFragment.this.category.orders.name)) {
                                            for (int i = 0; i < ChannelFragment.this.category.orders.values.length; i++) {
                                                if (ChannelFragment.this.category.orders.values[i].value.equals(value)) {
                                                    ChannelFragment.this.category.orders.setCurrentIndex(i);
                                                    break;
                                                }
                                            }
                                        } else {
                                            for (Filter filter : ChannelFragment.this.category.filters) {
                                                if (key.equals(filter.name)) {
                                                    for (int i = 0; i < filter.values.length; i++) {
                                                        if (filter.values[i].value.equals(value)) {
                                                            filter.setCurrentIndex(i);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // When a movie channel was opened with category info, the
                                        // "status" filter is forced to its "zp" value. This
                                        // repeats for each preset key, with the same result every
                                        // time.
                                        if (!StringUtils.isEmpty(categoryInfo)) {
                                            if ("movie"
                                                    .equals(ChannelFragment.this.channelType)) {
                                                for (Filter filter : ChannelFragment.this.category.filters) {
                                                    if ("status".equals(filter.name)) {
                                                        for (int i = 0; i < filter.values.length; i++) {
                                                            if ("zp".equals(filter.values[i].value)) {
                                                                filter.setCurrentIndex(i);
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // filterIndexes is rebuilt with one current index per filter, in
                                // category.filters order; updateFilterLabel and
                                // FilterSelectActivity treat it as parallel to that array.
                                filterType = ChannelFragment.this.category.orders.getCurrentIndex();
                                if (category != null) {
                                    Filter[] filters = category.filters;
                                    if (filters != null) {
                                        if (filterIndexes != null) {
                                            filterIndexes.clear();
                                        } else {
                                            filterIndexes = new ArrayList<Integer>();
                                        }
                                        for (int i = 0; i < filters.length; i++) {
                                            filterIndexes.add(filters[i].getCurrentIndex());
                                        }
                                    }
                                }
                                updateFilterLabel(filterIndexes, filterType);
                                // Only the first "genre" filter feeds the nav list. With no such
                                // filter the list ends up empty, and the handler then sends focus
                                // to the filter panel instead.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Category loaded = ChannelFragment.this.category;
                                        if (navItems != null && loaded != null
                                                && loaded.filters != null) {
                                            navItems.clear();
                                            for (Filter filter : loaded.filters) {
                                                if ("genre".equals(filter.name)) {
                                                    navItems.addAll(Arrays.asList(filter.values));
                                                    break;
                                                }
                                            }
                                            navAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                // category is now set, so loadMovies goes straight to the loader
                                // instead of back into loadCategory.
                                loadMovies(true, loadmore);
                            } else {
                                // A null category ends the load in the empty state, with no retry.
                                LOG.warn("can't get channel filter info.");
                                showState(STATE_EMPTY);
                            }
                        }
                    });

            // load category + load movie
            String url = this.url == null ? DataProxy.getCategoryUrl(channelType) : this.url;
            // The category URL comes from the arguments when given, otherwise from DataProxy. The
            // thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * cancel(true) may interrupt the running task. Clearing the reference lets loadCategory start
     * a fresh task.
     */
    private void cancelCategoryLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * The full loading screen appears only when asked for and when the current order has no loaded
     * page yet. Without a category this defers to loadCategory, whose callback calls back into
     * loadMovies.
     */
    private void loadMovies(boolean showLoading, boolean loadmore) {
        if (showLoading && !loadedFlags.get(filterType)) {
            showState(STATE_LOADING);
        }
        if (category != null) {
            // The loader gets pageIndex before every load, so the page to fetch is always the
            // fragment's current value.
            movieLoader.setPageIndex(pageIndex);
            movieLoader.loadMovies(category, filterType, showLoading, loadmore);
        } else {
            loadCategory(loadmore);
        }
    }

    private View.OnClickListener filterPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFilterSelect();
        }
    };

    /**
     * The state is recorded because setLoadingMoreVisible reads it. Exactly the view mapped to the
     * state is made visible and the other mapped views are hidden; an unmapped state hides them
     * all. Visibility is only set when it actually changes.
     */
    private void showState(int state) {
        LOG.debug("show focus layout. state={}", state);
        setLoadingMoreVisible(false);
        View view = null;
        this.state = state;
        for (int i = 0; i < stateViews.size(); i++) {
            int key = stateViews.keyAt(i);
            view = stateViews.get(key);
            if (state == key) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    // layout states shown by showState
    private static final int STATE_LOADING = 1;
    /**
     * These are the keys of stateViews; ChannelHandler also passes them to showState.
     */
    private static final int STATE_EMPTY = 2;
    private static final int STATE_FOCUS = 3;
    private static final int STATE_NOTFOUND = 4;

    /**
     * The loading-more bar is shown only while the grid state is active, so it never appears over
     * the loading, empty or not-found views.
     */
    private void setLoadingMoreVisible(boolean visible) {
        if (visible && state == STATE_FOCUS) {
            loadingMoreLayout.setVisibility(View.VISIBLE);
        } else {
            loadingMoreLayout.setVisibility(View.GONE);
        }
    }

    // toggles the stack mode to bring the grid back to its first row
    private void nudgeGridLayout() {
        // Only acts when the grid is scrolled away from the top. It runs before the grid content
        // is replaced after an order or filter change.
        if (movieGrid.getFirstVisiblePosition() != 0) {
            if (!movieGrid.isStackFromBottom()) {
                movieGrid.setStackFromBottom(true);
            }
            movieGrid.setStackFromBottom(false);
        }
    }

    /**
     * Drives the nav list's arrows. Both arrows are hidden when every item fits on screen.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView arg0, int arg1) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisidableItem,
                int visibleItemCount, int totalItemCount) {
            // The up arrow appears once the first visible item is past 0, and it hides when the
            // top item is both visible and selected.
            if (totalItemCount > 0 && totalItemCount > visibleItemCount) {
                if (firstVisidableItem == 0) {
                    if (absListView.getSelectedItemPosition() == 0) {
                        arrowUp.setVisibility(View.GONE);
                    }
                }
                if (firstVisidableItem > 0) {
                    arrowUp.setVisibility(View.VISIBLE);
                }
                // Example with 10 items and 6 visible: selecting 9 hides the down arrow; selecting
                // 4 (≤ 10 − 6) shows it again.
                if (absListView.getSelectedItemPosition() == (totalItemCount - 1)) {
                    arrowDown.setVisibility(View.GONE);
                }
                if (absListView.getSelectedItemPosition() <= (totalItemCount - visibleItemCount)) {
                    arrowDown.setVisibility(View.VISIBLE);
                }
            } else {
                arrowDown.setVisibility(View.GONE);
                arrowUp.setVisibility(View.GONE);
            }
        }

    };

    /**
     * 在导航标签上点击触发事件
     */
    private AdapterView.OnItemClickListener navItemClickListener
            = new AdapterView.OnItemClickListener() {

        // A genre click resets everything else: first order, page 1, cleared loaded flags, the
        // genre filter set to the clicked position and every other filter set to 0. It then
        // rebuilds filterIndexes and reloads with the loading screen.
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            selectedNavIndex = position;
            selectedLabel = navAdapter.getFilter(position).label;
            // The first row gives "<label> + 最新"; any other row gives "最新 + <label>".
            if (position == 0) {
                selectedLabel += " + 最新";
            } else {
                selectedLabel = "最新" + " + " + selectedLabel;
            }
            filterText.setText(selectedLabel);
            navAdapter.notifyDataSetChanged();
            focusedPosition = 0;
            // 换类型重置为1
            if (category != null) {
                pageIndex = 1;
                filterType = 0;
                pageIndexes.put(filterType, pageIndex);
                loadedFlags.clear();
                category.orders.setCurrentIndex(filterType);
                for (Filter filter : category.filters) {
                    if ("genre".equals(filter.name)) {
                        // This works because navItems copies the genre filter's values in order,
                        // so the clicked position is also that filter's value index.
                        filter.setCurrentIndex(selectedNavIndex);
                    } else {
                        filter.setCurrentIndex(0);
                    }
                }
            }
            if (category != null) {
                Filter[] filters = category.filters;
                if (filters != null) {
                    if (filterIndexes != null) {
                        filterIndexes.clear();
                    } else {
                        filterIndexes = new ArrayList<Integer>();
                    }
                    for (int i = 0; i < filters.length; i++) {
                        filterIndexes.add(filters[i].getCurrentIndex());
                    }
                }
            }
            loadMovies(true, true);
        }
    };

    /**
     * 在导航标签上选中的时候触发事件
     */
    private SimpleItemSelectedListener navItemSelectedListener;
    {
        // Built in an instance initializer, so it exists from construction, before onCreateView
        // attaches it to the nav list.
        navItemSelectedListener = new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id)
            {
                super.onItemSelected(parent, view, position, id);
                // Tracks the highlighted row, not the clicked one; notifyDataSetChanged lets the
                // rows redraw with it.
                selectedFilterIndex = position;
                navAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                super.onNothingSelected(parent);
            }
        };
    }

    /**
     * Guards against positions past the adapter's count, then routes by price and type.
     */
    private AdapterView.OnItemClickListener movieItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                View view,
                int position,
                long id) {
            LOG.trace("OnItemClickListener position:" + position);
            Movie movie = null;
            if (position < movieAdapter.getCount()) {
                movie = movieAdapter.getMovie(position);
            }
            if (movie != null) {
                // An item with a positive price is blocked for non-VIP users with a tip dialog;
                // all other items either play or open details.
                if (movie.price > 0 && !AppUtils.isVip()) {
                    // 电影不能播放
                    if (priceDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        priceDialog = builder.create();
                    }
                    priceDialog.setTitle(R.string.tip);
                    priceDialog.setMessage(getResources().getString(
                            R.string.tips_unsurport_for_play));
                    priceDialog.show();
                } else {
                    // Short videos play directly instead of opening the detail page.
                    if (MovieType.isShortVideo(movie.type)) {
                        PlayLauncher.play(getActivity(), movie, referer);
                    } else {
                        // The detail page receives id, type, title, productId and the channel
                        // referer.
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", movie.id);
                        bundle.putInt("type", movie.type);
                        bundle.putString("title", movie.title);
                        bundle.putInt("productId", movie.productId);
                        bundle.putString("referer", referer);
                        Intent intent = new Intent(getActivity(), DetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * 在影片列表上选中的时候触发事件
     */
    private SimpleItemSelectedListener movieItemSelectedListener = new SimpleItemSelectedListener() {
        // Records focusedPosition even when no view is passed. When a view is present, it scales
        // the new cell to 1.1 over 200 ms, shrinks the previous one back over 100 ms, and moves
        // the ViewHolder's selected flag.
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            super.onItemSelected(parent, view, position, id);
            LOG.trace("onItemSelected  position:" + position);
            focusedPosition = position;
            // The view can be null when handleKeyEvent calls this directly with getSelectedView
            // before the grid has laid out that row.
            if (view != null && movieGrid != null) {
                if (focusedView != null && focusedView != view) {
                    focusedView.findViewById(R.id.container).animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start();
                    Object tag = focusedView.getTag();
                    if (tag != null && tag instanceof MovieAdapter.ViewHolder) {
                        ((MovieAdapter.ViewHolder) tag).selectableView.setSelected(false);
                    }
                }
                view.findViewById(R.id.container).animate()
                        .scaleX(1.1f)
                        .scaleY(1.1f)
                        .setDuration(200)
                        .start();
                focusedView = view;
                Object tag = view.getTag();
                if (tag != null && tag instanceof MovieAdapter.ViewHolder) {
                    ((MovieAdapter.ViewHolder) tag).selectableView.setSelected(true);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            super.onNothingSelected(parent);
        }
    };

    @Override
    public boolean handleKeyDown(int keyCode) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showFilterSelect();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        boolean handled = false;
        int keyCode = event.getKeyCode();
        View focuseView = getActivity().getCurrentFocus();
        if (focuseView == null) {
            return handled;
        }
        switch (focuseView.getId()) {
            // Filter panel: LEFT and UP are consumed to keep focus there; DOWN enters the nav
            // list; RIGHT enters the grid only if it has items.
            case R.id.filter_panel:
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    handled = true;
                    break;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    handled = true;
                    break;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handled = true;
                        break;
                    }
                    // down 分类列表
                    filterPanel.setFocusable(false);
                    navList.setFocusable(true);
                    navList.requestFocus();
                    // selectedFilterIndex is -1 until a row has been highlighted at least once.
                    navList.setSelection(selectedFilterIndex);
                    navAdapter.notifyDataSetChanged();
                    handled = true;
                    break;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && movieAdapter.getCount() > 0) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handled = true;
                        break;
                    }
                    // right 电影列表
                    filterPanel.setFocusable(false);
                    movieGrid.setFocusable(true);
                    movieGrid.requestFocus();
                    // The selection listener is called by hand so the scale and selected state
                    // apply at once, without waiting for the grid's own callback.
                    movieGrid.setSelection(focusedPosition);
                    movieItemSelectedListener.onItemSelected(movieGrid, movieGrid.getSelectedView(),
                            focusedPosition, movieAdapter.getItemId(focusedPosition));
                    handled = true;
                }
                break;
            case R.id.nav_list:
                // Nav list: UP on the first row returns to the filter panel, DOWN on the last row
                // and LEFT anywhere are consumed, and RIGHT enters the grid when it has items.
                int selectItemPosition = navList.getSelectedItemPosition();
                if (selectItemPosition == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            handled = true;
                            break;
                        }
                        // 过滤panel
                        navList.setFocusable(false);
                        filterPanel.setFocusable(true);
                        filterPanel.requestFocus();
                        navAdapter.notifyDataSetChanged();
                        handled = true;
                        break;
                    }
                } else if (selectItemPosition == navItems.size() - 1) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        handled = true;
                        break;
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    handled = true;
                    break;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && movieAdapter.getCount() > 0) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handled = true;
                        break;
                    }
                    // 电影列表
                    navList.setFocusable(false);
                    navAdapter.notifyDataSetChanged();
                    movieGrid.setFocusable(true);
                    movieGrid.requestFocus();
                    movieGrid.setSelection(focusedPosition);
                    movieItemSelectedListener.onItemSelected(movieGrid, movieGrid.getSelectedView(),
                            focusedPosition,
                            movieAdapter.getItemId(focusedPosition));
                    handled = true;
                }
                break;
            case R.id.gv_channel_list:
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // keypad left >>> selected navigation item
                    int columns = movieGrid.getNumColumns();
                    // LEFT from the first column (position % columns == 0, e.g. 10 with 5 columns)
                    // shrinks the focused cell and moves to the nav list at selectedNavIndex. With
                    // no genres, the key is left unhandled.
                    int posSelected = movieGrid.getSelectedItemPosition();
                    LOG.verbose("posSelected " + posSelected);
                    if (posSelected % columns == 0) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            handled = true;
                            break;
                        }
                        // left 分类
                        if (navItems.size() > 0) {
                            if (focusedView != null) {
                                focusedView.findViewById(R.id.container).animate()
                                        .scaleX(1f)
                                        .scaleY(1f)
                                        .setDuration(200)
                                        .start();
                            }
                            movieGrid.setFocusable(false);
                            navList.setFocusable(true);
                            navList.requestFocus();
                            navList.setSelection(selectedNavIndex);
                            navAdapter.notifyDataSetChanged();
                            handled = true;
                            break;
                        }
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int columns = movieGrid.getNumColumns();
                    // RIGHT from the last column moves to the next item, which is the first cell
                    // of the next row; e.g. with 5 columns position 4 goes to 5. On the very last
                    // item the key is left to the grid.
                    int posSelected = movieGrid.getSelectedItemPosition();
                    if (posSelected % columns == columns - 1
                            && posSelected < movieGrid.getCount() - 1) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            handled = true;
                            break;
                        }
                        // 右边列选择下一行
                        movieGrid.setSelection(posSelected + 1);
                        handled = true;
                    }
                }
                break;

        }
        return handled;
    }

    private void showFilterSelect() {
        // A copy of filterIndexes goes into the intent. The category travels through the static
        // FilterSelectActivity.category field, not through the intent, and request code 4096 is
        // matched in onActivityResult.
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.addAll(filterIndexes);
        Intent intent = new Intent(getActivity(), FilterSelectActivity.class);
        intent.putExtra("filter_type", filterType);
        intent.putExtra("filter_index_list", list);
        FilterSelectActivity.category = category;
        startActivityForResult(intent, 4096);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4096
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                boolean changeOrder = false;
                boolean changeFilter = true;
                int filterTypeNew = data.getIntExtra("filter_type", 0);
                ArrayList<Integer> list = data
                        .getIntegerArrayListExtra("filter_index_list");
                if (null != list && list.size() > 0) {
                    // An order change restores that order's saved page from pageIndexes and
                    // selects it in the category.
                    if (filterType != filterTypeNew) {
                        changeOrder = true;
                        nudgeGridLayout();
                        filterType = filterTypeNew;
                        pageIndex = pageIndexes.get(filterType);
                        if (category != null) {
                            category.orders.setCurrentIndex(filterType);
                        }
                    }
                    // 筛选条件是否改变
                    if (null != list) {
                        // Arrays.equals compares the Integer elements with equals, so the same
                        // values in the same order count as no change.
                        changeFilter = !Arrays.equals(filterIndexes.toArray(), list.toArray());
                        if (changeFilter) {
                            // A filter change invalidates every order: page 1 is stored for the
                            // current order, and the loaded flags are cleared.
                            nudgeGridLayout();
                            filterIndexes.clear();
                            filterIndexes.addAll(list);
                            pageIndex = 1;
                            pageIndexes.put(filterType, pageIndex);
                            loadedFlags.clear();
                            if (category != null) {
                                Filter[] filters = category.filters;
                                // Indexes are applied by position; filters beyond the list's
                                // length keep their current index.
                                for (int i = 0; i < filters.length; i++) {
                                    if (i < filterIndexes.size()) {
                                        filters[i].setCurrentIndex(filterIndexes.get(i));
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // If anything changed, the grid reloads from the top and the label is rebuilt;
                    // filterTypeNew equals filterType by this point.
                    if (changeOrder || changeFilter) {
                        focusedPosition = 0;
                        loadMovies(true, true);
                        updateFilterLabel(list, filterTypeNew);

                        // The highlighted genre row follows the first filter's index.
                        selectedNavIndex = filterIndexes.get(0);
                        navAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    private void updateFilterLabel(List<Integer> list, int orders)
    {
        if (category != null && category.filters != null &&
                category.filters.length > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(category.orders.values[orders].label).append(" + ");
            Filter[] filters = category.filters;
            int i = 0;
            boolean isSelectedAll = true;
            for (i = 0; i < list.size(); i++) {
                if (list.get(i) != 0 && filters[i].values != null &&
                        !"status".equals(filters[i].name)) {
                    builder.append(filters[i].values[list.get(i)].label).append(" + ");
                    isSelectedAll = false;
                }
            }
            // The builder always holds at least "<order> + ", so the three removed characters are
            // always that trailing separator.
            if (builder.length() > 0) {
                for (i = 0; i < 3; i++) {
                    builder.deleteCharAt(builder.length() - 1);
                }
            }
            if (builder.length() > 0) {
                selectedLabel = builder.toString().trim();
                if (isSelectedAll) {
                    selectedLabel = "全部" + " + " + selectedLabel;
                }
            }
            if (!TextUtils.isEmpty(selectedLabel)) {
                filterText.setText(selectedLabel);
            }
        }
    }

    /**
     * Static with a WeakReference, so a queued message does not keep a destroyed fragment alive;
     * messages arriving after the fragment is collected are dropped. It is created in onCreate, so
     * it runs on that thread's Looper.
     */
    private static final class ChannelHandler
            extends Handler
    {
        private WeakReference<ChannelFragment> fragmentRef;

        public ChannelHandler(ChannelFragment fragment) {
            fragmentRef = new WeakReference<ChannelFragment>(
                    fragment);
        }

        @Override
        public void handleMessage(Message message) {
            ChannelFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The loading-more bar is hidden for every message, whether it reports success or
                // failure.
                fragment.setLoadingMoreVisible(false);
                int what = message.what;
                // what 0 means a page loaded: focus moves to the grid, the adapter refreshes, and
                // this order is marked as loaded.
                if (what == 0) {
                    fragment.navList.setFocusable(false);
                    fragment.navAdapter.notifyDataSetChanged();
                    fragment.filterPanel.setFocusable(false);
                    fragment.movieGrid.setFocusable(true);
                    fragment.movieGrid.setSelection(fragment.focusedPosition);
                    fragment.movieLoader.refresh(fragment.channelType);
                    fragment.loadedFlags.put(fragment.filterType, true);
                    fragment.showState(STATE_FOCUS);
                } else if (1 == what) {
                    LOG.error("load movie error. err={}", message.arg1);
                    if (102 == message.arg1) {
                        if (fragment.movieAdapter.getCount() > 1) {
                            fragment.showToast(
                                    fragment.getResources().getString(
                                    R.string.channel_failed_to_get_movies),
                                    Toast.LENGTH_SHORT);
                            if (fragment.pageIndex > 1) {
                                fragment.pageIndex--;
                                fragment.pageIndexes.put(fragment.filterType,
                                        fragment.pageIndex);
                                LOG.debug("page index restore. index={}", fragment.pageIndex);
                            }
                            fragment.lastVisiblePosition = 0;
                        } else {
                            fragment.showState(STATE_EMPTY);
                        }
                    } else if (101 == message.arg1) {
                        fragment.showState(STATE_NOTFOUND);
                    }
                }
                // Set on every message, which allows loadMoreIfNeeded to act again.
                fragment.loadFinished = true;
                // 当电影列表为空的时候
                int itemCount = fragment.movieLoader.getItemCount();
                // With nothing loaded, focus goes to the nav list when genres exist, otherwise to
                // the filter panel, so the remote always has a focusable target.
                if (itemCount == 0) {
                    if (null != fragment.navItems && fragment.navItems.size() > 0) {
                        fragment.movieGrid.setFocusable(false);
                        fragment.filterPanel.setFocusable(false);
                        fragment.navList.setFocusable(true);
                        fragment.navList.requestFocus();
                        fragment.navList.setSelection(fragment.selectedNavIndex);
                        fragment.navAdapter.notifyDataSetChanged();
                    } else {
                        fragment.movieGrid.setFocusable(false);
                        fragment.navList.setFocusable(false);
                        fragment.filterPanel.setFocusable(true);
                        fragment.filterPanel.requestFocus();
                        fragment.navAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

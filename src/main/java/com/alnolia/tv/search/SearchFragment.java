/*
 * Drives a TV search screen with an on-screen keyboard. Each key press edits the keyword, resets
 * paging, and either starts a paged keyword search or falls back to hot-search tags. A ViewFlipper
 * switches between the tags (child 0), the result grid (child 1) and an empty view (child 2).
 * SearchTask fetches off the main thread, then appends each page to the shared movies list and
 * hands it to the adapter. The fields page, allLoaded and keyword are shared by the fragment, its
 * listeners and that task, and further pages load when scrolling or focus reaches the grid's last
 * cell.
 */
package com.alnolia.tv.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alnolia.util.StringUtils;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.data.MovieList;
import com.alnolia.tv.data.Search;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.util.NetworkUtils;
import com.alnolia.tv.widget.PredicateLayout;
import com.alnolia.tv.widget.ScrollEndDetector;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends BaseFragment
        implements View.OnClickListener {
    private TextView searchInput;
    private PredicateLayout hotTags;
    GridView resultGrid;
    /**
     * Characters typed so far; the search box shows its contents after each key press.
     */
    private StringBuffer keywordBuffer;
    private HotSearchTask hotTask;
    private SearchTask searchTask;
    private ViewFlipper flipper;
    private MovieAdapter resultAdapter;
    private View emptyView;
    private LinearLayout keyboard;
    /**
     * Key captions by row. Rows 2 and 3 hold only nine labels each, and one key in each of them is
     * drawn double-width, so every row spans ten key widths.
     */
    private final String[][] keyLabels = {{"A", "B", "C", "D", "E", "F", "G", "1", "2", "3"}, {"H", "I", "J", "K", "L", "M", "N", "4", "5", "6"}, {"O", "P", "Q", "R", "S", "T", "U", "7", "删除"}, {"V", "W", "X", "Y", "Z", "清空", "8", "9", "0"}};
    private final int pageSize = 10;
    private final int keyIdBase = 1000;
    /**
     * Decides which screen onActivityCreated restores when it runs again for the same fragment
     * instance: the tag list, or a rerun of the last keyword search.
     */
    private Mode mode = Mode.RECOMMEND;
    String keyword;
    /**
     * Last page requested for keyword searches. SearchTask increments it before each fetch, so a
     * key press resets it to 0 and the first request then asks for page 1.
     */
    private int page = 1;
    /**
     * All pages loaded so far for the current keyword, in order. The adapter copies this list
     * after each page arrives.
     */
    private ArrayList<Movie> movies;
    public boolean atEnd = false;
    /**
     * Becomes true once the fetched page equals the server's totalPages, and blocks further page
     * requests until the next key press clears it.
     */
    public boolean allLoaded = false;

    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.keywordBuffer = new StringBuffer();
        this.resultAdapter = new MovieAdapter(getActivity(), new ArrayList());

        this.movies = new ArrayList();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.keyboard = ((LinearLayout) getView().findViewById(R.id.keyboard));
        this.flipper = ((ViewFlipper) getView().findViewById(R.id.search_flipper));
        this.hotTags = ((PredicateLayout) getView().findViewById(R.id.predicatelayout));
        this.searchInput = ((TextView) getView().findViewById(R.id.search));
        this.resultGrid = ((GridView) getView().findViewById(R.id.search_result));
        this.resultGrid.setAdapter(this.resultAdapter);
        this.resultGrid.setOnScrollListener(new ScrollEndDetector(this.endListener));
        this.resultGrid.setOnItemClickListener(this.itemClickListener);
        this.resultGrid.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                super.onItemSelected(parent, view, position, id);

                // Moving focus onto the last grid cell fetches the next page, the same way
                // scrolling to the end does; one of the two asks while the other's page is on its
                // way, so it waits (a newer task would cancel one that has already counted its page).
                int currentlastVisibleIndex = SearchFragment.this.resultGrid
                        .getLastVisiblePosition();
                int totalCount = SearchFragment.this.resultGrid.getCount();
                SearchFragment.this.atEnd = (currentlastVisibleIndex == totalCount - 1);

                if ((SearchFragment.this.atEnd) && (!SearchFragment.this.allLoaded)
                        && (SearchFragment.this.searchTask.getStatus() != AsyncTask.Status.RUNNING))
                    SearchFragment.this.loadMovies(SearchFragment.this.keyword, "search_keyword");
            }

        });
        this.emptyView = getView().findViewById(R.id.empty_view);
        TextView textview = (TextView) getView().findViewById(R.id.search_tip);
        // The tip is built as HTML so that Html.fromHtml can colour the initial letters
        // differently from the rest of the text.
        textview.setText(Html.fromHtml("<font color=#ffffff>支持汉语拼音首字母搜索，" +
                "如：搜索片名'沉默的羔羊'，拼音为</font><font color=#66CCFF" +
                ">c</font><font color=#ffffff>hen </font><font color=" +
                "#66CCFF>m</font>" + "<font color=#ffffff>o </font>" +
                "<font color=#66CCFF>d</font><font color=#ffffff" +
                ">e </font><font color=#66CCFF>g</font><font color=" +
                "#ffffff>ao </font><font color=#66CCFF" +
                ">y</font><font color=#ffffff>ang" +
                "只需输入</font>" + "<font color=" +
                "#66CCFF>C M D G Y</font><font " +
                "color=#ffffff>执行搜索</font>"));

        int key_height = (int) getResources().getDimension(
                R.dimen.caption_dialog_close_height);
        int interval = (int) getResources().getDimension(
                R.dimen.allapps_item_spacing);
        // Builds four rows of keys. Rows 2 and 3 stop after column 8 because their label arrays
        // have only nine entries.
        for (int row = 0; row < 4; row++) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int col = 0; col < 10; col++) {
                if (((row == 2) && (col > 8)) || ((row == 3) && (col > 8)))
                    continue;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lp.setMargins(0, 0, interval, interval);
                Button btn = (Button) LayoutInflater.from(getActivity())
                        .inflate(R.layout.search_key_btn, null);
                // onClick relies on this id formula of 1000 + row*9 + col. For example, the key at
                // row 2, col 8 gets 1000+18+8 = 1026, and the key at row 3, col 5 gets 1000+27+5 =
                // 1032.
                btn.setId(1000 + row * 9 + col);
                // Those two keys are drawn twice as wide plus one gap (key_height*2 + interval).
                // This lets a nine-key row line up with the ten-key rows above it.
                if (((row != 2) || (col != 8)) && ((row != 3) || (col != 5))) {
                    btn.setWidth(key_height);
                    btn.setHeight(key_height);
                } else {
                    btn.setWidth(key_height * 2 + interval);
                    btn.setHeight(key_height);
                }
                btn.setFocusable(true);
                btn.setText(this.keyLabels[row][col]);
                btn.setOnClickListener(this);
                layout.addView(btn, lp);
            }
            this.keyboard.addView(layout);
        }
        // On first creation mode is RECOMMEND, so the tags load. If the view is rebuilt for a
        // fragment that already searched, the stored keyword is searched again.
        if (this.mode == Mode.RECOMMEND)
            loadRecommend();
        else
            search(this.keyword);
    }

    public void onResume() {
        super.onResume();
        // This only warns with a long toast; nothing here stops later requests.
        if (!NetworkUtils.isNetworkAvailable(getActivity()))
            Toast.makeText(getActivity(), "无网络", Toast.LENGTH_LONG).show();
    }

    /**
     * Cancels any running search, with interruption, before starting a new one, so at most one
     * SearchTask is live and a cancelled task's result is not shown. Running on the thread pool
     * executor keeps it from queuing behind other AsyncTasks on the serial executor.
     */
    public final void loadMovies(String keyword, String action) {
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
            this.searchTask = null;
        }
        this.searchTask = new SearchTask();
        this.searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{keyword, action});
    }

    public void onClick(View v) {
        int id = v.getId();
        // 1026 and 1032 are the ids given to the delete and clear keys
        switch (id) {
            case 1026:
                // Deleting from an empty buffer returns early, so no reset and no new request
                // happen.
                if (this.keywordBuffer.length() > 0)
                    this.keywordBuffer.deleteCharAt(this.keywordBuffer.length() - 1);
                else
                    return;
                break;
            case 1032:
                this.keywordBuffer.delete(0, this.keywordBuffer.length());
                break;
            default:
                // Any other key appends its caption, but only while the search box text is at most
                // 10 characters long.
                if (this.searchInput.getText().length() <= 10)
                    this.keywordBuffer.append(((Button) v).getText().toString());
        }

        // Every change starts a fresh search. Page goes to 0 so the next task asks for page 1,
        // allLoaded is cleared, and both the fragment's list and the grid are emptied before new
        // results arrive.
        this.page = 0;
        this.allLoaded = false;
        this.movies.clear();
        this.resultAdapter.clearMovies();
        this.searchInput.setText(this.keywordBuffer.toString());

        // A click from a view with the search box or tip id only resets the state and skips the
        // search request.
        boolean found = false;
        int[] ids = {R.id.search, R.id.search_tip};
        for (int i = 0; i < ids.length; i++) {
            if (id != ids[i])
                continue;
            found = true;
            break;
        }
        if (!found) {
            String keyword = this.searchInput.getText().toString();
            // A non-empty keyword starts page 1 of a keyword search. An empty one, for example
            // after the clear key, cancels any running search and shows the tags again.
            if (!StringUtils.isEmpty(keyword))
                search(keyword);
            else {
                if (this.searchTask != null)
                    this.searchTask.cancel(true);
                loadRecommend();
            }
        }
    }

    /**
     * Stores the keyword for the later-page requests made by the scroll and focus listeners. It
     * then marks the mode so that a rebuilt view reruns this search.
     */
    private void search(String keyword) {
        this.keyword = keyword;
        loadMovies(keyword, "search_keyword");
        this.mode = Mode.RESULT;
    }

    private void loadRecommend() {
        // Hot tags are fetched only while the tag layout is empty. Once it is filled, later calls
        // just flip back to the tag page.
        if (this.hotTags.getChildCount() <= 0) {
            if (this.hotTask != null) {
                this.hotTask.cancel(true);
                this.hotTask = null;
            }
            this.hotTask = new HotSearchTask();
            this.hotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            this.flipper.setDisplayedChild(0);
        }
        this.mode = Mode.RECOMMEND;
    }

    final class HotSearchTask extends AsyncTask<Void, Void, List<Search>> {
        private HotSearchTask() {
        }

        /**
         * Returns null when the fetch yields no array, which onPostExecute treats as nothing to
         * show.
         */
        protected final List<Search> doInBackground(Void[] params) {
            Search[] searches = DataProxy.getInstance().getSearchHot();
            if (searches != null)
                return Arrays.asList(searches);
            return null;
        }

        public final void onPostExecute(List<Search> result) {
            super.onPostExecute(result);
            // A cancelled task, a failed fetch or a screen already left leaves the existing tags
            // untouched.
            if ((isCancelled()) || (result == null) || (SearchFragment.this.getActivity() == null)) {
                return;
            }
            // Null entries are skipped. Every other entry becomes a focusable button, and its
            // click loads movies for that title with the search_list action, which opens the
            // detail screen of the first match.
            for (int i = 0; i < result.size(); i++) {
                Button btn = (Button) LayoutInflater.from(SearchFragment.this.getActivity()).inflate(R.layout.search_hot_btn, null);
                final Search search = (Search)result.get(i);
                if (search != null) {
                    btn.setText(search.title);
                    btn.setFocusable(true);
                    btn.setHeight((int) SearchFragment.this.getResources().getDimension(R.dimen.padding_left));
                    btn.setWidth((int) SearchFragment.this.getResources().getDimension(R.dimen.video_gridview_item_image_width_outline));
                    btn.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            SearchFragment.this.loadMovies(search.title, "search_list");
                        }
                    });
                    SearchFragment.this.hotTags.addView(btn);
                }
            }
        }

        public final void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Starts the given activity class, with the extras attached when they are non-null.
     */
    protected final void openDetail(Class<DetailActivity> cls, Bundle extras) {
        Intent intent = new Intent(getActivity(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
      }

    /**
     * Requests the next page only when the grid is non-empty, its last item is visible, pages
     * remain and no page is on its way.
     */
    ScrollEndDetector.OnScrollEndListener endListener = new ScrollEndDetector.OnScrollEndListener() {
        public final void onScrollEnd() {
            int currentlastVisibleIndex = SearchFragment.this.resultGrid
                    .getLastVisiblePosition();
            int totalCount = SearchFragment.this.resultGrid.getCount();
            SearchFragment.this.atEnd = (currentlastVisibleIndex == totalCount - 1);
            if ((totalCount == 0) || (!SearchFragment.this.atEnd) || (SearchFragment.this.allLoaded)
                    || (SearchFragment.this.searchTask.getStatus() == AsyncTask.Status.RUNNING))
                return;
            SearchFragment.this.loadMovies(SearchFragment.this.keyword,
                    "search_keyword");
        }
    };

    private final class SearchTask extends AsyncTask<String, Void, List<Movie>> {
        private String keyword;
        private String type;

        private SearchTask() {
        }

        public final List<Movie> doInBackground(String[] params) {
            // Needs both a keyword and an action. Fewer parameters, or a null or blank keyword,
            // give null and no request is made.
            if ((params == null) || (params.length <= 1)) {
                return null;
            }
            this.keyword = params[0];
            this.type = params[1];

            MovieList movieList = null;
            if ((this.keyword == null) || (this.keyword.trim().equals("")))
                return null;
            // A search_list request always fetches page 1 through getMovies and leaves page
            // untouched, so it does not disturb the paging of keyword results.
            if (this.type == "search_list") {
                movieList = DataProxy.getInstance().getMovies(this.keyword, 1);
            } else {
                // The shared page counter is advanced on the background thread before the request.
                // For example, from 0 it becomes 1 and page 1 is fetched.
                SearchFragment.this.page = (SearchFragment.this.page + 1);
                movieList = DataProxy.getInstance().getSuggestions(this.keyword, SearchFragment.this.page);
                if (movieList == null) {
                    return null;
                }
                // With totalPages 3, the third request sets allLoaded, which stops the listeners
                // from asking again. A totalPages of 0 never sets it.
                if ((movieList.totalPages > 0) && (SearchFragment.this.page == movieList.totalPages)) {
                    SearchFragment.this.allLoaded = true;
                }
            }
            if (movieList != null) {
                return Arrays.asList((Movie[]) movieList.items);
            }
            return null;
        }

        public final void onPostExecute(List<Movie> movies) {
            super.onPostExecute(movies);
            if (isCancelled()) {
                return;
            }
            if ((movies == null) || (movies.size() == 0)) {
                // An empty page shows the empty view only for a keyword search that still expects
                // pages. An empty result for a tag click, or one after every page is loaded,
                // changes nothing.
                if ((this.type != "search_keyword") || (SearchFragment.this.allLoaded)) {
                    return;
                }
                SearchFragment.this.emptyView.setVisibility(View.VISIBLE);
                SearchFragment.this.flipper.setDisplayedChild(2);
                return;
            }
            if (this.type == "search_list") {
                // A tag click goes straight to the first movie's detail screen, with referer 102
                // and the movie's update info, but only while the fragment is still attached.
                Movie movie = movies.get(0);
                if ((movie != null) && (SearchFragment.this.getActivity() != null)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", movie.id);
                    bundle.putInt("type", movie.type);
                    bundle.putInt("productId", movie.productId);
                    bundle.putString("title", movie.title);
                    bundle.putString("referer", "102");
                    bundle.putString("updateInfo", movie.versionInfo);
                    Intent intent = new Intent(SearchFragment.this.getActivity(), DetailActivity.class);
                    intent.putExtras(bundle);
                    SearchFragment.this.getActivity().startActivity(intent);
                }
            } else {
                // Keyword pages accumulate in the fragment's list, and the adapter copies the
                // whole list, so earlier pages stay in the grid.
                SearchFragment.this.movies.addAll(movies);
                SearchFragment.this.resultAdapter.replaceMovies(SearchFragment.this.movies);
                SearchFragment.this.flipper.setDisplayedChild(1);
            }
        }

        public final void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * RECOMMEND shows the hot tags; RESULT means a keyword search was made.
     */
    static enum Mode {
        RECOMMEND, RESULT;

        private Mode() {
        }
    }

    /**
     * Opens the detail screen for the clicked grid cell. It passes the same id, type, title and
     * productId keys as a tag click, but without update info.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Movie movie = SearchFragment.this.resultAdapter.getMovie(position);
            Bundle args = new Bundle();
            args.putInt("id", movie.id);
            args.putInt("type", movie.type);
            args.putString("title", movie.title);
            args.putInt("productId", movie.productId);
            args.putString("referer", "102");
            SearchFragment.this.openDetail(DetailActivity.class, args);
        }
    };
}

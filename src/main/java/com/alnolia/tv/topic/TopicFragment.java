/*
 * Shows one topic as a wide background poster with a row of movie items laid over it, and opens
 * DetailActivity when an item is clicked. onActivityCreated starts TopicLoadTask, which fetches
 * the topic for the id argument, records its movies in TopicItems and starts loading the big
 * poster. Only when the poster bitmap arrives does LayoutHandler add the item views and derive
 * scrollStep from the poster width. After that, each left or right key press on an item scrolls
 * the poster by scrollStep. Touch dragging moves the poster in proportion to the row's scroll.
 */
package com.alnolia.tv.topic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.data.Topic;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.widget.AutoScrollImageView;
import com.alnolia.util.ActivityHelper;
import com.cyvolio.kankan.tv.R;

public class TopicFragment extends BaseFragment {
    private int topicId;
    private TopicLoadTask loadTask;
    private TopicActivity topicActivity;
    private FrameLayout container;
    private AutoScrollImageView posterView;
    private TopicItems items;
    /**
     * Holds the poster view's width as reported through OnWidthChangeListener; it stays 0 until
     * reported, which disables the touch sync.
     */
    protected double contentWidth;
    protected final int defaultOffset = 0;
    private LayoutHandler handler;
    private HorizontalScrollView scrollView;
    /**
     * lastScrollX holds the row's scroll at each key-down, and focusScrollX holds it when an item
     * gains focus.
     */
    private int lastScrollX = 0;
    private int focusScrollX = 0;
    /**
     * Holds the poster pixels moved per left or right key press; it stays 50 until LayoutHandler
     * derives it from the poster width.
     */
    private int scrollStep = 50;
    private ProgressBar loadingBar;

    public TopicFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        topicActivity = (TopicActivity) activity;// 上下文
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt yields 0 when the bundle has no "id".
        topicId = getArguments().getInt("id");
        this.items = new TopicItems();
        handler = new LayoutHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View topicView = inflater.inflate(R.layout.topic, null);
        this.container = (FrameLayout) topicView.findViewById(R.id.gallery);
        posterView = (AutoScrollImageView) topicView.findViewById(R.id.galleryPoster);
        scrollView = (HorizontalScrollView) topicView.findViewById(R.id.topic_scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // While dragging, the row's scroll is mapped onto the poster with ratio =
                    // (poster width - screen) / (row width - screen + 2 * padding). With a 2920 px
                    // poster, a 1920 px screen, a 3000 px row and 40 px padding, the ratio is 1000
                    // / 1160 ≈ 0.862, so a row scroll of 580 moves the poster 500.
                    double screenWidth = ActivityHelper.getScreenWidth();
                    int paddingLeft = (int)getResources().getDimension(R.dimen.padding_left);
                    if (contentWidth != 0 ) {
                        double ratio = (contentWidth - screenWidth)/(TopicFragment.this.container.getWidth() 
                                - screenWidth + paddingLeft*2);
                        double posterOffset = ratio * scrollView.getScrollX();
                        posterView.scrollTo((int)posterOffset,0);
                     
                    }
                    break;
                default:
                    break;
                }
                // Returning false leaves the event to the scroll view, so the row still scrolls
                // normally.
                return false;
            }
        });
        loadingBar = (ProgressBar) topicView.findViewById(R.id.loading_progress);
        return topicView;
    }

    /**
     * Only a non-null bitmap continues the setup. On failure or cancellation, the loading bar
     * stays visible and no items are built.
     */
    public final void loadPoster(final Topic<Movie> topic) {
        ImageLoader.getInstance().loadImage(topic.kktv_big_photo, new ImageLoadingListener() {
            @Override
            public final void onLoadingStarted(String imageUri, View loadedView) {
            }

            @Override
            public final void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
            }

            @Override
            public final void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                if (loadedImage != null) {
                    posterView.setVisibility(View.VISIBLE);
                    posterView.setScrollImage(loadedImage);
                    // Records the poster view's width into contentWidth, which the touch ratio
                    // divides from.
                    posterView.setOnChangeWidthListener(new OnWidthChangeListener() {

                        @Override
                        public void onWidthChanged(int width) {
                            contentWidth = width;
                        }
                    });
                    // Posts what 0, with the bitmap width in arg1 and the topic in obj, which is
                    // exactly what handleMessage reads. The handler was created in onCreate, so
                    // the items are built on the main thread.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = loadedImage.getWidth();
                    msg.obj = topic;
                    handler.sendMessage(msg);
                    loadingBar.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onLoadingCancelled(String imageUri, View loadedView) {
            }
        });
    }

    /**
     * Implemented in loadPoster to receive the widths given to
     * posterView.setOnChangeWidthListener.
     */
    public interface OnWidthChangeListener {
        public void onWidthChanged(int width);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task starts only once the views exist, because onPreExecute shows loadingBar.
        loadTask = new TopicLoadTask();
        loadTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The task is declared with a raw AsyncTask type, so the Topic result is cast back in
     * onPostExecute.
     */
    private final class TopicLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs on a worker thread and uses the topicId set in onCreate.
            return DataProxy.getInstance().getTopic(topicId);
        }

        @Override
        protected void onPostExecute(Object result) {
            Topic<Movie> topic = (Topic<Movie>) result;
            super.onPostExecute(result);
            // A null topic leaves the loading bar spinning and adds no items.
            if (topic != null) {
                Movie[] topicData = (Movie[]) topic.data;
                TopicItems items = TopicFragment.this.items;
                // Each entry keeps a movie together with its index in the topic's order.
                for (int i = 0; i < topicData.length; i++) {
                    TopicItems.TopicEntry je = items.new TopicEntry();
                    je.index = i;
                    je.movie = topicData[i];
                    items.entries.add(je);
                }
                loadPoster(topic);

            }

        }
    }

    /**
     * Stored as each item view's tag; focusListener reads titleView and bgImage from it.
     */
    final class ItemHolder {
        public ImageView posterImage;
        public TextView titleView;
        public ImageView profileImage;
        public ImageView bgImage;
    }

    /**
     * Builds one item view. A profile badge is set only for the "720P" and "1080P" bitrates. The
     * title and the poster are filled in, and the item gets the shared key and focus listeners. A
     * click opens DetailActivity with the id, type, title and productId, plus "movie_info" as the
     * referer.
     */
    public final View createItemView(Movie movie) {
        View itemView = topicActivity.getLayoutInflater().inflate(R.layout.topic_item, null);
        ItemHolder holder = new ItemHolder();
        holder.posterImage = (ImageView) itemView.findViewById(R.id.topic_poster);
        holder.profileImage = (ImageView) itemView.findViewById(R.id.topic_profile);
        if(movie.bitrate.equals("720P")){
        	holder.profileImage.setImageResource(R.drawable.detail_profile_720p);
        }else if(movie.bitrate.equals("1080P")){
        	holder.profileImage.setImageResource(R.drawable.detail_profile_1080p);
        }
        holder.titleView = ((TextView) itemView.findViewById(R.id.topic_title));
        holder.titleView.setText(movie.title);
        ImageLoader.getInstance().displayImage(movie.getPosterUrl(), holder.posterImage);
        holder.bgImage = (ImageView) itemView.findViewById(R.id.topic_bg);
        itemView.setOnKeyListener(keyListener);
        itemView.setOnFocusChangeListener(focusListener);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            	Intent intent = new Intent(getActivity(), DetailActivity.class);
            	Bundle b = new Bundle();
            	b.putInt("id", movie.id);
            	b.putInt("type", movie.type);
            	b.putString("title", movie.title);
            	b.putInt("productId", movie.productId);
        		b.putString("referer", "movie_info");  
            	intent.putExtras(b);
            	getActivity().startActivity(intent);
            }
        });
        itemView.setTag(holder);
        return itemView;
    }

    private final class LayoutHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // What 0 is the only message acted on.
            switch (msg.what) {
                case 0:
                    // A poster that loads after the screen was left builds no items.
                    if (!isAdded()) {
                        break;
                    }
                    Movie[] movies = (Movie[]) ((Topic) msg.obj).data;
                    int leftMargin = (int) getResources().getDimension(R.dimen.topic_leftMargin);
                    int rightMargin = (int) getResources().getDimension(R.dimen.padding_left);
                    int topMargin = (int) getResources().getDimension(R.dimen.topic_topMargin);
                    int bottomMargin = (int) getResources().getDimension(R.dimen.topic_bottomMargin);
                    
                    // All items sit in one FrameLayout, so their horizontal placement comes only
                    // from margins: item i gets leftMargin * i. With a 300 px margin, item 3 sits
                    // 900 px from the left. Every item except the last also gets a right margin.
                    for (int i = 0; i < movies.length; i++) {
                        Movie movie = movies[i];
                        View item = createItemView(movie);
                        // Each index gets a distinct view id, 5000 + i.
                        item.setId(5000 + i);
                        FrameLayout.LayoutParams imgparams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        if (i != 0) {
                            imgparams.leftMargin = leftMargin * i;
                        }

                        if (i != movies.length - 1) {
                            imgparams.rightMargin = rightMargin;
                        }
                        imgparams.topMargin = topMargin;
                        imgparams.bottomMargin = bottomMargin;
                        container.addView(item, imgparams);
                        // Only child 0 requests focus, so the first item starts focused.
                        if (item.equals(container.getChildAt(0))) {
                            item.requestFocus();
                        }
                    }
                    double posterWidth = msg.arg1;
                    double screenWidth = ActivityHelper.getScreenWidth();
                    // a single item never scrolls the poster, so the step is only needed between items
                    if (container.getChildCount() > 1) {
                        // Spreads the poster's extra width over the gaps between items. A 2920 px
                        // poster on a 1920 px screen with 5 items gives (2920 - 1920) / 4 = 250 px
                        // per key press. The cast applies to the difference, so the division is
                        // integer division and truncates.
                        scrollStep = (int) (posterWidth - screenWidth)
                                / (container.getChildCount() - 1);
                    }
                    break;
            }
        }
    }

    /**
     * On focus gain, it records the current scroll and resets items.scrollPosition when the row is
     * at its start. A focused item gets the focus frame, a selected title and a 1.1 scale, and a
     * losing item reverts to all three defaults.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(View item, boolean hasFocus) {
            ItemHolder holder = (ItemHolder) item.getTag();
            if (hasFocus) {
                focusScrollX = scrollView.getScrollX();
                if (scrollView.getScrollX() == 0) {
                    items.scrollPosition = 0;
                }
                holder.titleView.setSelected(true);
                holder.bgImage.setBackgroundResource(R.drawable.video_item_image_frame_focus);
                item.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
            } else {
                holder.titleView.setSelected(false);
                holder.bgImage.setBackgroundResource(android.R.color.transparent);
                item.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public final boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only key-down acts, so one press scrolls once and not again on key-up. Returning
            // false lets the default focus movement proceed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                lastScrollX = scrollView.getScrollX();
                moveFocus(view, keyCode);
            }
            return false;
        }
    };

    // scrolls the poster one step: direction 1 is right, 0 is left
    protected final void moveFocus(View view, int keyCode) {
        // Right on the last item or left on the first sends no scroll, since focus cannot move
        // further that way.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int lastChildIndex = container.getChildCount() - 1;
            View lastChild = container.getChildAt(lastChildIndex);
            if (!view.equals(lastChild))
                posterView.sendScrollMessage(scrollStep, 1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            View firstChild = container.getChildAt(0);
            if (!view.equals(firstChild))
                posterView.sendScrollMessage(scrollStep, 0);
        }
    }
}

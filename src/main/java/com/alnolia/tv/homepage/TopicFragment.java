/*
 * Shows the topic page as a tile grid in a MetroContainer. The first time, the page is loaded in
 * the background; after that, the copy cached in DataProxy is reused. onActivityCreated either
 * starts TopicLoadTask, whose background step fills the cache and whose result shows the grid or
 * an empty view, or shows the cached topics at once. A click on the trailing tile with id 8000
 * opens the full topic list, and a click on any other tile opens that topic. The focus ids
 * reported here match the view ids TopicMetroAdapter assigns: position plus one, and 8000 for the
 * last tile.
 */
package com.alnolia.tv.homepage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.topic.MoreTopicListActivity;
import com.alnolia.tv.topic.TopicActivity;
import com.cyvolio.kankan.tv.R;

public class TopicFragment extends BaseMetroFragment implements
        View.OnClickListener, View.OnFocusChangeListener {
    
    private static final Logger log = Logger.getLogger(TopicFragment.class.getName());

    /**
     * Set in onAttach, which runs before onActivityCreated reads it.
     */
    private DataProxy dataProxy;
    private MetroContainer.MetroAdapter adapter;

    private MetroContainer metroContainer;
    private ProgressBar loadingProgress;
    private View emptyView;
    private ImageButton reloadButton;
    private TextView menuTips;
    
    /**
     * The running loader, or null; it is cancelled in onDestroy so its result is not applied once
     * the fragment is going away.
     */
    private TopicLoadTask loadTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        dataProxy = DataProxy.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        log.debug("onCreateView");
        
        View rootView = inflater.inflate(R.layout.fragment_topic, container, false);

        loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);
        metroContainer = (MetroContainer) rootView.findViewById(R.id.metro_widget);
        
        emptyView = rootView.findViewById(R.id.empty_view);
        menuTips = (TextView) rootView.findViewById(R.id.menu_tips);
        
        // The empty view starts hidden with its reload button hidden as well; TopicLoadTask shows
        // the empty view only when loading fails.
        emptyView.setVisibility(View.GONE);
        reloadButton = (ImageButton) emptyView.findViewById(R.id.empty_reload);
        reloadButton.setVisibility(View.GONE);
        
        String text = getResources().getString(R.string.menu_tips_more);
        SpannableString ss = new SpannableString(text);
        // Colours characters 1 to 3 of the tip (start inclusive, end exclusive); the string needs
        // at least 4 characters or setSpan throws IndexOutOfBoundsException.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.menu_tips_highlight)), 1, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
        menuTips.setText(ss);
        
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log.debug("onActivityCreated");
        
        super.onActivityCreated(savedInstanceState);

        // A null topic page means the page was never loaded, or the last load failed, so a load is
        // started; otherwise the cached page is shown directly.
        if (dataProxy.getTopicPage() == null) {
            log.debug("start load data.");

             cancelLoadTask();

            loadTask = new TopicLoadTask();
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
            // tasks on the default serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showTopics();
        }
    }

    @Override
    public void onDestroy() {
        log.debug("onDestroy");
        
        super.onDestroy();
        cancelLoadTask();
    }

    private void cancelLoadTask() {
        // A task that is already cancelled is left in the field; only a live one is cancelled,
        // with interruption, and then forgotten.
        if (loadTask != null && !loadTask.isCancelled()) {
            log.debug("stop load data.");
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Runs on the background thread from doInBackground. It returns true when a topic page is
     * available, either already cached or after loadTopicPage, and false when the page is still
     * null or anything throws.
     */
    private boolean fetchTopics() {
        boolean isOk = true;
        
        try {
            Movie[] specials = dataProxy.getTopicPage();
            if (specials == null) {
                log.debug("movies=null");
                dataProxy.loadTopicPage();
                specials = dataProxy.getTopicPage();
            }

            if (specials == null) {
                isOk = false;
            }
        } catch (Exception e) {
            log.error(e);
            showToast(R.string.get_data_failed, Toast.LENGTH_LONG);
            isOk = false;
        } 

        return isOk;
    }

    private void showTopics() {
        // getActivity is null once the fragment is detached, and in that case nothing is built.
        if (getActivity() != null) {
            menuTips.setVisibility(View.VISIBLE);
            // A new adapter is built on each call, with this fragment as both the focus and the
            // click listener for every tile.
            adapter = new TopicMetroAdapter(getActivity(), dataProxy.getTopicPage(), this, this);
            metroContainer.setAdapter(adapter);

            restoreFocus();
        }
    }
    
    @Override
    public final int getDefaultFocusId() {
        // View id 3 is the third tile (position 2), since the adapter numbers tiles from 1.
        return 3;
    }
    
    @Override
    protected final int getLeftFocusId() {
        // View id 1 is the first tile.
        return 1;
    }
    
    @Override
    protected final int getRightFocusId() {
        // 8000 is the id of the trailing "more" tile.
        return 8000;
    }
    
    @Override
    public void onClick(View v) {
        // The "more" tile is checked first because it carries no ViewHolder tag; every other
        // tile's tag holds the Movie whose id and type are passed to TopicActivity.
        if (v.getId() == 8000) {
            launchActivity(MoreTopicListActivity.class, null);
        } else {
            TopicMetroAdapter.ViewHolder holder = (TopicMetroAdapter.ViewHolder) v.getTag();
            Movie item = holder.movie;
            
            if (item != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", item.id);
                bundle.putInt("type", item.type);
                Intent intent = new Intent(getActivity(), TopicActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * The result is a Boolean boxed as Object, and it is cast back in onPostExecute.
     */
    private final class TopicLoadTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return fetchTopics();
        }

        @Override
        protected void onPostExecute(Object result) {

            // After a cancel no views are touched, and the loading spinner is left as it was.
            if (!isCancelled()) {
                if ((Boolean) result) {
                    showTopics();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                loadingProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus, the tile is recorded in the container, its title is selected and it
        // scales up to 1.05 over 200 ms; when the animation ends the root is redrawn. On losing
        // focus it shrinks back over 100 ms.
        if (hasFocus) {
            metroContainer.setFocusedView(v);
            
            View title = null;
            // The "more" tile has no ViewHolder, so only its scale changes.
            if (v.getTag() != null && (v.getTag() instanceof TopicMetroAdapter.ViewHolder)) {
                title = ((TopicMetroAdapter.ViewHolder)v.getTag()).title;
                title.setSelected(true);
            }
            
            v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && (activity instanceof MainActivity)) {
                        ((MainActivity)activity).invalidateRoot();
                    }
                }
            }).start();
        } else {
            if (v.getTag() != null && (v.getTag() instanceof TopicMetroAdapter.ViewHolder)) {
                
                ((TopicMetroAdapter.ViewHolder)v.getTag()).title.setSelected(false);
            }
            
            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
        }
    }
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
            int nextAnim) {

        Animation anim = null;

        // Only an entering transition with an animation resource gets the custom listener, which
        // turns focus blur off while the animation runs and turns it back on, with a root redraw,
        // when it ends.
        if (enter && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    RootRelativeLayout.focusBlurEnabled = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RootRelativeLayout.focusBlurEnabled = true;
                    FragmentActivity activity = getActivity();
                    if (activity != null && (activity instanceof MainActivity)) {
                        ((MainActivity)activity).invalidateRoot();
                    }
                }
            });
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return anim;
    }
}

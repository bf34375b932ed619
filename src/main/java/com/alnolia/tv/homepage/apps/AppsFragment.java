/*
 * Shows the home page's row of app tiles. On resume it takes the top-app list from AppListManager.
 * If that list is null, a background task loads app data first, showing a progress bar and then
 * either the list or an empty view. showAppList puts two fixed shortcuts in front of the top apps
 * and hands the list to an AppsAdapter, with this fragment as focus and click listener for every
 * tile. Focus changes scale the tiles and record the focused id, which restores focus when the
 * list is rebuilt; clicks open all apps or the store, or launch and record an app.
 */
package com.alnolia.tv.homepage.apps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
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

import com.milevio.agent.Analytics;
import com.alnolia.data.local.AppUsageInfo;
import com.alnolia.data.local.AppUsageInfoDao;
import com.alnolia.tv.appstore.AllAppsActivity;
import com.alnolia.tv.appstore.AppStoreManager;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.homepage.BaseMetroFragment;
import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.homepage.MetroContainer;
import com.alnolia.tv.homepage.RootRelativeLayout;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AppsFragment extends BaseMetroFragment implements View.OnClickListener,
        View.OnFocusChangeListener {

    private static final Logger LOG = Logger.getLogger(AppsFragment.class.getName());
    private ProgressBar loadingProgress;
    private MetroContainer metroContainer;
    private MetroContainer.MetroAdapter appsAdapter;
    /**
     * Id of the last tile that gained focus, or -1 before any has. Ids are adapter positions plus
     * one, so a recorded value is at least 1.
     */
    private int focusedViewId = -1;
    private View emptyView;
    private ImageButton emptyReloadButton;
    private LoadAppsTask loadTask;
    private TextView menuTips;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_homepage_app, container, false);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        metroContainer = (MetroContainer) view.findViewById(R.id.metro_widget);
        emptyView = view.findViewById(R.id.empty_view);
        menuTips = (TextView) view.findViewById(R.id.menu_tips);
        emptyView.setVisibility(View.GONE);
        emptyReloadButton = (ImageButton) emptyView.findViewById(R.id.empty_reload);
        emptyReloadButton.setVisibility(View.GONE);
        String moreTips = getResources().getString(R.string.menu_tips_more);
        SpannableString ss = new SpannableString(moreTips);
        ForegroundColorSpan  fcs = new ForegroundColorSpan(getResources().getColor(R.color.menu_tips_highlight)); 
        // Colours characters 1 to 3 of the tip (end index 4 is exclusive); a string shorter than
        // four characters would make setSpan throw.
        ss.setSpan(fcs, 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);          
        menuTips.setText( ss );
        return view;
    }

    @Override
    public void onResume() {
        LOG.debug("onResume");
        super.onResume();
        // A null result means the list has not been loaded yet in this process.
        ArrayList<AppUsageInfo> topApps = AppListManager.getInstance().getTopApps();
        if (topApps == null) {
            // Any earlier task is cancelled first, so only one load posts results.
            cancelLoadTask();
            loadTask = new LoadAppsTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showAppList();
        }
    }
    
    @Override
    public void onDestroy() {
        LOG.debug("onDestroy");
        super.onDestroy();
        cancelLoadTask();
    }
    
    private void cancelLoadTask() {
        // The field is cleared only when this call does the cancelling; an already cancelled task
        // is left in place.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private final class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; loadAppData may call loadApps with the activity.
            return loadAppData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task cancelled by onDestroy or by a newer load leaves the views as they are.
            if (!isCancelled()) {
                if (result) {
                    showAppList();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                loadingProgress.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Returns true once AppListManager holds a non-null app list, loading it on first use. Any
     * exception is logged, reported with a toast and gives false, which makes the task show the
     * empty view.
     */
    private boolean loadAppData() {
        try {
            ArrayList<AppUsageInfo> apps = AppListManager.getInstance().getApps();
            if (apps == null) {
                AppListManager.getInstance().loadApps(getActivity());
                apps = AppListManager.getInstance().getApps();
            }
            if (apps != null) {
                return true;
            }
        } catch (Exception e) {
            LOG.error(e);
            showToast(R.string.get_data_failed, Toast.LENGTH_LONG);
        }
        return false;
    }

    private void showAppList() {
        menuTips.setVisibility(View.VISIBLE);
        FragmentActivity activity = getActivity();
        AppListManager appListManager = AppListManager.getInstance();
        ArrayList<AppUsageInfo> topApps = appListManager.getTopApps();
        
        // First shortcut; opens the list of all installed apps, and onClick recognises it by id 1.
        AppUsageInfo app = new AppUsageInfo();
        app.title = "全部已安装";
        app.icon = getResources().getDrawable(R.drawable.all_app);
        // Inserting at index 0 and then at index 1 puts the two shortcuts at positions 0 and 1,
        // which the adapter colours; real apps start at position 2, which is id 3.
        topApps.add(0, app);
        
        AppUsageInfo store = new AppUsageInfo();
        // AppStoreManager.mode 1 picks a different title and icon for the store tile; any other
        // value uses the default.
        store.title = AppStoreManager.mode == 1 ? "星河影视" : "应用市场";
        store.icon = getResources().getDrawable(
                AppStoreManager.mode == 1 ? R.drawable.zhushou: R.drawable.app_market);
        topApps.add(1, store);
        appsAdapter = new AppsAdapter(activity, topApps, this, this);
        // The old tiles are removed before the new adapter builds its views.
        metroContainer.removeAllViews();
        metroContainer.setAdapter(appsAdapter);
        // If the base class cannot restore focus, the tile with the last recorded id takes it; ids
        // of 0 or -1 skip this step.
        if (!restoreFocus() && focusedViewId > 0) {
            View view = getView().findViewById(focusedViewId);
            if (view != null) {
                view.requestFocus();
            } 
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Object tag = v.getTag();
        if (hasFocus) {
            // Records the tile in the container and records its id. Selecting the title view is
            // what lets a marquee-style TextView scroll.
            metroContainer.setFocusedView(v);
            focusedViewId = v.getId();
            if (tag != null && tag instanceof AppsAdapter.ViewHolder) {
                ((AppsAdapter.ViewHolder) tag).titleText.setSelected(true);
            }
            // Enlarges the tile by 5% over 200 ms; when the animation ends, the main activity's
            // root is invalidated so it redraws at the new size.
            v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        FragmentActivity act = getActivity();
                        if (act != null && (act instanceof MainActivity)) 
                            ((MainActivity) act).invalidateRoot();
                    }
            }).start();
        } else {
            if (tag != null && tag instanceof AppsAdapter.ViewHolder) {
                ((AppsAdapter.ViewHolder) tag).titleText.setSelected(false);
            }
            // Losing focus shrinks the tile back in 100 ms, with no end listener.
            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100L).start();
        }
    }
    
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Only views tagged with an AppsAdapter.ViewHolder are tiles; other clicks do nothing.
        if (tag != null && tag instanceof AppsAdapter.ViewHolder) {
            // view ids are position + 1; the first two entries are the fixed shortcuts
            int id = v.getId();
            if (id == 1) {
                Intent intent = new Intent(getActivity(), AllAppsActivity.class);
                startActivity(intent);
            }  else if (id == 2) {
                AppStoreManager.getInstance(getActivity()).onStoreClick();
                Analytics.onEvent(getActivity(), "click_app_market");
            } else {
                AppsAdapter.ViewHolder viewHolder = (AppsAdapter.ViewHolder) tag;
                AppUsageInfo appInfo = viewHolder.appInfo;
                // A tile without an intent does nothing. The open count, the re-sort flag, the DAO
                // record and the analytics event all follow startActivity, so a launch that throws
                // counts nothing.
                if (appInfo != null && appInfo.intent != null) {
                    try {
                        startActivity(appInfo.intent);
                        appInfo.openedTimes ++;
                        AppListManager.getInstance().sortPending = true;
                        new AppUsageInfoDao(getActivity()).add1Open(appInfo.packageName);
                        
                        HashMap<String, String> params = new HashMap<String, String>(1);
                        params.put("pkgName", appInfo.title + "/" + appInfo.packageName);
                        Analytics.onEvent(getActivity(), "launcher_application", params);
                    } catch (ActivityNotFoundException e) {
                        showAlert("打开失败", "该应用存在问题，打开失败");
                    } catch (Exception e) {
                        showToast("该应用存在问题，打开失败", Toast.LENGTH_LONG);
                    }
                } 
            } 
        }
    }
    
    @Override
    protected final int getLeftFocusId() {
        // The left edge is id 1, the first shortcut tile.
        return 1;
    }
    
    @Override
    public final int getDefaultFocusId() {
        return 0;
    }
    
    @Override
    protected final int getRightFocusId() {
        // Gives count minus one once an adapter exists, and -1 before showAppList has run.
        return appsAdapter != null ?  appsAdapter.getCount() - 1 : -1;
    }
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim;
        // Only entry animations with a resource get this listener. Focus blur on the root layout
        // is off while the animation runs and back on at its end, followed by a root invalidate;
        // every other case falls back to the base class.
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
                    FragmentActivity act = getActivity();
                    if (act != null && (act instanceof MainActivity)) 
                        ((MainActivity) act).invalidateRoot();
                }
            });
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

}

/*
 * Shows the home grid of recommended videos and shortcut tiles, loading the home page data in the
 * background when DataProxy has none cached. onActivityCreated either renders the cached page at
 * once or starts LoadHomeTask. That task's background step calls loadHomePage, and its UI step
 * calls showHomePage or reveals the empty view. showHomePage hands a MetroAdapter to the
 * MetroContainer with this fragment as both focus and click listener, so tile focus animation and
 * click routing come back through onFocusChange and onClick. The load task is cancelled on destroy
 * and before any new load starts.
 */
package com.alnolia.tv.homepage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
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

import com.alnolia.data.MovieType;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.HomePage;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.search.SearchActivity;
import com.alnolia.tv.user.FavoriteActivity;
import com.alnolia.tv.user.HistoryActivity;
import com.cyvolio.kankan.tv.R;

public class HomePageFragment extends BaseMetroFragment implements View.OnClickListener, View.OnFocusChangeListener {
	private final static Logger LOG = Logger.getLogger(HomePageFragment.class.getName());
	
	/**
	 * Shared data source from DataProxy.getInstance; onActivityCreated checks its cached home page
	 * to decide whether a load is needed at all.
	 */
	private DataProxy dataProxy;
	/**
	 * Pending background load, or null; a new one is created only after cancelLoadTask has run.
	 */
	private LoadHomeTask loadTask;

	private MetroContainer metroContainer;
	private View emptyView;
	private ProgressBar loadingProgress;
	private ImageButton reloadButton;
	private TextView menuTips;
	/**
	 * Adapter built from the loaded HomePage; null until showHomePage runs, which getRightFocusId
	 * checks for.
	 */
	private MetroContainer.MetroAdapter adapter;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dataProxy = DataProxy.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_homepage_recommendation, container, false);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);
		metroContainer = (MetroContainer) rootView.findViewById(R.id.metro_widget);
		emptyView = rootView.findViewById(R.id.empty_view);
		menuTips = (TextView) rootView.findViewById(R.id.menu_tips);
		// The empty view and its reload button start hidden; LoadHomeTask shows the empty view
		// only when loading fails.
		emptyView.setVisibility(View.GONE);
		reloadButton = (ImageButton) emptyView.findViewById(R.id.empty_reload);
		reloadButton.setVisibility(View.GONE);
		
		// Colours characters 1 to 3 of the tip string (start 1 inclusive, end 4 exclusive) with
		// the highlight colour; the string must be at least four characters long or setSpan
		// throws.
		String text = getResources().getString(R.string.menu_tips_more);
		SpannableString spannableString = new SpannableString(text);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.menu_tips_highlight));
		spannableString.setSpan(colorSpan, 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		menuTips.setText(spannableString);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.debug("onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		//加载首页数据
		if (dataProxy.getHomePage() == null) {
			LOG.debug("start load data.");
			// Cancelling first keeps at most one load task writing to these views.
			cancelLoadTask();
			loadTask = new LoadHomeTask();
			// Runs on the shared thread pool instead of the default serial executor, so it is not
			// queued behind other AsyncTasks.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showHomePage();
		}
	}

	@Override
	public void onDestroy() {
		LOG.debug("onDestroy");
		super.onDestroy();
		// Cancelling here means onPostExecute, which checks isCancelled, leaves the views of the
		// destroyed fragment alone.
		cancelLoadTask();
	}

	private void cancelLoadTask() {
		if (loadTask != null && !loadTask.isCancelled()) {
			LOG.debug("stop load data.");
			// cancel(true) may interrupt the worker thread while it is inside
			// dataProxy.loadHomePage; a task already cancelled is left in place.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Runs on the background thread: uses the cached page if present, otherwise asks DataProxy to
	 * load synchronously and reads the cache again. Returns false when the page is still null
	 * afterwards, or when loading throws; in that case it also logs and shows the get_data_failed
	 * toast.
	 */
	private boolean loadHomePage() {
		boolean result = true;

		try {
			HomePage homePage = dataProxy.getHomePage();
			if (homePage == null) {
				LOG.debug("mHomePage=null");
				dataProxy.loadHomePage();
				homePage = dataProxy.getHomePage();
			}
			if (homePage == null) {
				result = false;
			}
			
		} catch (Exception e) {
			LOG.error(e);
			showToast(R.string.get_data_failed, Toast.LENGTH_LONG);
			result = false;
		}

		return result;
	}

	private void showHomePage() {
		menuTips.setVisibility(View.VISIBLE);
		// A new adapter is built on every call, so tiles are re-inflated from the current cached
		// HomePage before restoreFocus runs on them.
		adapter = new MetroAdapter(getActivity(), dataProxy.getHomePage(), this, this);
		metroContainer.setAdapter(adapter);
		restoreFocus();
	}
	
	@Override
	public void onFocusChange(View view,  boolean hasFocus) {
		// Tags tell tile kinds apart: video tiles carry a MetroAdapter.ViewHolder, more-videos
		// tiles carry a channel label string, so only video tiles get their title selected.
		Object tag = view.getTag();
		if(hasFocus) {
			metroContainer.setFocusedView(view);
			if(null != tag && tag instanceof MetroAdapter.ViewHolder) {
				((MetroAdapter.ViewHolder)tag).title.setSelected(true);
			}
			// Focused tiles grow by 5% over 200 ms; when the growth ends, the host MainActivity,
			// if that is the host, gets invalidateRoot.
			view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					FragmentActivity attachedActivity = getActivity();
					if(attachedActivity != null && attachedActivity instanceof MainActivity) {
						((MainActivity)attachedActivity).invalidateRoot();
					}
				}
			}).start();
		} else {
			if(null != tag && tag instanceof MetroAdapter.ViewHolder) {
				((MetroAdapter.ViewHolder)tag).title.setSelected(false);
			}
			// Losing focus shrinks the tile back in half the time, with no end callback.
			view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
		}
	}
	
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if(null != tag && tag instanceof MetroAdapter.ViewHolder) {
			Movie movie = ((MetroAdapter.ViewHolder)tag).movie;
			if(null != movie) {
				// Paid titles (price above zero) show the payment-unavailable notice while
				// payments are off. All other titles go on to the detail screen, unless the type
				// is a short video, which the click ignores.
				if (movie.price > 0 && !AppUtils.isPaymentEnabled()) {
					showPaymentUnavailable();
				} else {
					if(MovieType.isShortVideo(movie.type)) {
						return;
					}
					// Extras for DetailActivity: id, type, title and productId from the movie,
					// plus a fixed referer value.
					Bundle bundle = new Bundle();
	                bundle.putInt("id", movie.id);
	                bundle.putInt("type", movie.type);
	                bundle.putString("title", movie.title);
	                bundle.putInt("productId", movie.productId);
	                bundle.putString("referer", "100");
					Intent intent = new Intent(getActivity(), DetailActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		} else {
			// Views without a ViewHolder tag are routed by id: the three shortcut buttons inside
			// the extra tile, or a more-videos tile, which MetroAdapter gives id 1000.
			switch(v.getId()) {
			case R.id.extra_search:
				launchActivity(SearchActivity.class, null);
				break;
			case R.id.extra_history:
				launchActivity(HistoryActivity.class, null);
				break;
			case R.id.extra_favorite:
				launchActivity(FavoriteActivity.class, null);
				break;
			case 1000: //更多视频
				Bundle bundle = new Bundle();
	            // The tag is the Channel.type string MetroAdapter set on the more-videos tile,
	            // passed on as channel_tab_info.
	            bundle.putString("channel_tab_info", (String)v.getTag());
	            launchActivity(MovieListActivity.class, bundle);
				break;
			}
		}
	}
	
	/**
	 * Ids are position + 1 in MetroAdapter, so id 1 is the tile at position 0.
	 */
	@Override
	public final int getDefaultFocusId() {
		return 1;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Only entering transitions with an animation resource get the listener; exits and the
		// no-animation case fall back to the default.
		if(enter && nextAnim != 0) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Focus blur in RootRelativeLayout is off for the whole slide and back on at
					// its end, followed by invalidateRoot on a MainActivity host.
					RootRelativeLayout.focusBlurEnabled = false;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					RootRelativeLayout.focusBlurEnabled = true;
					FragmentActivity attachedActivity = getActivity();
					if(attachedActivity != null && attachedActivity instanceof MainActivity) {
						((MainActivity)attachedActivity).invalidateRoot();
					}
				}
			});
			return anim;
		} else {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}
	
	/**
	 * 完成首页信息获取的异步任务，当首页获取完毕后调用可用的回调方法
	 */
	private final class LoadHomeTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			return loadHomePage();
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A task cancelled through cancelLoadTask leaves the views untouched; otherwise the
			// progress bar is hidden and either the grid or the empty view is shown.
			if (!this.isCancelled()) {
				if (result) {
					showHomePage();
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
				loadingProgress.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Same target as getDefaultFocusId: id 1, the tile at position 0.
	 */
	@Override
	protected final int getLeftFocusId() {
		return 1;
	}
	
	/**
	 * With ids at position + 1, count - 1 is the id of position count - 2; for 10 items it returns
	 * 9, the id of position 8. Returns -1 before any adapter exists.
	 */
	@Override
	protected final int getRightFocusId() {
		return adapter != null ? adapter.getCount() - 1 : -1;
	}
}

/*
 * Shows a movie detail screen made of a basic-detail child fragment and a related-movies child
 * fragment. On the first onActivityCreated it reads id, type and an optional productId from the
 * arguments and starts a background task. That task fetches the detail, the charge authority for
 * paid titles and the episode list, writing them into shared fields that its main-thread callbacks
 * then bind. The reload button and the retry dialog each cancel the current task before starting a
 * new one. When the view is rebuilt later, the fields already loaded are rebound without fetching
 * again.
 */
package com.alnolia.tv.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.channel.ChannelTypeUtil;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.data.ProductAuthority;
import com.alnolia.tv.download.DownloadTaskManager;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;
import com.cyvolio.kankan.tv.R;

public class DetailFragment extends Fragment {

	private static final Logger log = Logger.getLogger(DetailFragment.class);
	
	private MovieDetailBasicFragment basicFragment;
	private RelateMovieListFragment relateFragment;
	
	View contentView;
	private ProgressBar loadingProgress;
	
	private int type; // 点播类型
	private int id; // 点播id
	private int productId; // 点播产品id
	/**
	 * True only when the productId argument is positive; it is passed to both the detail and the
	 * episode requests.
	 */
	private boolean hasProductId;
	private Movie movie;
	private EpisodeList episodes;
	private ProductAuthority authority;
	private DataProxy dataProxy;
	
	/**
	 * Decides whether onActivityCreated fetches data or only rebinds the fields this instance
	 * already holds after its view is recreated.
	 */
	private boolean firstLoad = true;
	/**首次加载完成之前为true，首次加载完成后置为false*/
	private boolean detailReady = true;
	
	/**首次加载（详情和分集）是否尚未完成**/
	public final boolean interceptsKeyEvents() {
		return detailReady;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadManager = DownloadTaskManager.getInstance();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dataProxy = DataProxy.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail, container, false);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (firstLoad) { // 第一次进入加载头部详情和正片
			Bundle bundle = getArguments();
			if (bundle != null) {
				id = bundle.getInt("id");
				type = bundle.getInt("type");
				// Defaults to -1 when the key is absent, so a missing productId, 0 or -1 all leave
				// hasProductId false.
				productId = bundle.getInt("productId", -1);
				
				if(productId > 0) {
					hasProductId = true;
				}else {
					hasProductId = false;
				}
			}
			
			initViews();
			
			// Cleared before the task runs, so a later view rebuild never fetches again, even if
			// this load fails; recovery then goes through the reload button.
			firstLoad = false;
			loadTask = new LoadMovieTask();
			// From Honeycomb on, execute() runs tasks one after another, so the thread-pool
			// executor is named explicitly there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				loadTask.execute();
			} else {
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// The rebuilt view needs its views looked up again; bindMovie skips a null movie, but
			// bindEpisodes passes episodes as held, even if null.
			initViews();
			contentView.setVisibility(View.VISIBLE);
			loadingProgress.setVisibility(View.GONE);
			this.bindMovie();
			this.bindEpisodes();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.downloadManager = null;
		// After cancellation every callback checks isCancelled, so no view is touched once the
		// fragment is destroyed.
		cancelLoad();
	}

	/**
	 * 取消加载数据
	 */
	final void cancelLoad(){
		// Nulling the reference makes repeated calls no-ops and lets a new task replace the old
		// one.
		if(loadTask!=null){
			loadTask.cancel(true);
			loadTask=null;
		}
	}
	
	private void initViews() {
		// Relies on getView(), so this must run after onCreateView has returned a view.
		this.emptyView = this.getView().findViewById(R.id.empty_view);
		this.reloadButton = (ImageButton) this.getView()
				.findViewById(R.id.empty_reload);
		this.reloadButton.setVisibility(View.VISIBLE);
		this.reloadButton.setOnClickListener(this.reloadClickListener);
		this.loadingProgress = (ProgressBar) this.getView()
				.findViewById(R.id.pd_episode_loading);
		
		contentView = this.getView().findViewById(R.id.detail_content_view);
		// A new basic fragment and related list replace any earlier ones in their containers on
		// every call, including when the view is rebuilt.
		basicFragment = new MovieDetailBasicFragment();
		basicFragment.setArguments(this.getArguments());
		this
			.getActivity()
			.getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.detail_basic_container, basicFragment,
				"MovieDetailBasicFragment").commit();
		
		// The related list is keyed by the channel type value derived from type, plus the movie
		// id.
		relateFragment = RelateMovieListFragment.newInstance(ChannelTypeUtil.getTypeValue(type), id);
		this
			.getActivity()
			.getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.detail_relate_container, relateFragment,
				"RelateMovieListFragment").commit();
	}
	
	/*
	 * 详情加在完成后，绑定详情数据到界面
	 */
	private void bindMovie() {
		// authority may be null here, for a free title or when no user is logged in.
		if (movie != null) {
			emptyView.setVisibility(View.GONE);
			basicFragment.setMovie(movie);
			basicFragment.setAuthority(authority);
		}
	}
	
	/*
	 * 播放列表加载完成后，绑定播放列表数据到界面
	 */
	private void bindEpisodes() {
		basicFragment.setEpisodeList(episodes);
	}
	
	/**
 	 * 加载详情，异步加载
 	 * */
	private final class LoadMovieTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			loadingProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread; the fields it writes are read later on the main thread in
			// onProgressUpdate and onPostExecute.
			movie = dataProxy.getMovieDetail(type, id, hasProductId);
			if (!isCancelled()) {
				// Authority is requested only for a paid movie (price > 0) with a logged-in user.
				if (movie != null && movie.price > 0) {
					User user = LoginManager.getInstance().getUser();
					if (user != null) {
						String channelCode = AppUtils.getChannelCode(DetailFragment.this.getActivity());
						authority = dataProxy.getMovieCharge(
								movie.productId, user, channelCode);
					}
				}
				if (!isCancelled()) {
					// onProgressUpdate runs on the main thread, so the detail is shown before the
					// slower episode request starts; episodes are requested only when the detail
					// loaded.
					publishProgress();// 先显示详情，再加载分集
					if(movie != null){
						episodes = dataProxy.getMovieEpisodes(type, id, hasProductId);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (!isCancelled()) {
				if (movie != null) {
					log.debug("load movie detail info success.");
					bindMovie();
					contentView.setVisibility(View.VISIBLE);
				}else{//详情加载失败
					emptyView.setVisibility(View.VISIBLE);
					reloadButton.setFocusable(true);
					reloadButton.requestFocus();
					loadingProgress.setVisibility(View.GONE);
					contentView.setVisibility(View.GONE);
				}
				
				// State 0 counts as authorized; for example, price 5 with authority.state 1, or
				// with no authority returned, shows the dialog.
				if (movie != null && LoginManager.getInstance().isLoggedIn() && movie.price > 0
						&& (authority == null || authority.state != 0)) {
					// The dialog is built once and reused on later failures.
					if (tipsDialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setPositiveButton("重试",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										emptyView.setVisibility(View.GONE);
										reloadButton.setFocusable(false);
										contentView.setVisibility(View.GONE);

										// Same restart sequence as the reload button: clear the
										// error views, cancel, then start a fresh task.
										cancelLoad();  
										loadTask = new LoadMovieTask();
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
											loadTask.execute();
										} else {
											loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Declining the retry leaves the screen through the
										// activity's back handling.
										getActivity().onBackPressed();
									}
								});
						tipsDialog = builder.create();
					}
					// Not cancelable, so the user must choose retry or leave.
					tipsDialog.setCancelable(false);
					tipsDialog.setTitle("提示");
					tipsDialog
							.setMessage(getResources().getString(
									R.string.tips_author_faild));
					tipsDialog.show();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task skips all view updates.
			if (!isCancelled()) {
				loadingProgress.setVisibility(View.GONE);
				// Set even when loading fails, so interceptsKeyEvents() turns false after the first
				// completed attempt.
				detailReady = false;
				// Both must be present; if only the episode request fails, the empty view replaces
				// the detail that was already bound.
				if (episodes != null && movie != null) {
					log.debug("load movie multi episode detail info success.");
					bindEpisodes();
				}else{
					emptyView.setVisibility(View.VISIBLE);
					reloadButton.setFocusable(true);
					reloadButton.requestFocus();
					contentView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public final boolean moveFocusLeft(int direction) {
		// Left maps to the child's moveFocusUp; this returns false until the child fragment
		// exists.
		return basicFragment == null ? false : basicFragment.moveFocusUp(direction);
	}
	
	public final boolean moveFocusRight(int direction) {
		// Right maps to the child's moveFocusDown, with the same null guard.
		return basicFragment == null ? false : basicFragment.moveFocusDown(direction);
	}
	
	public DownloadTaskManager downloadManager;
	LoadMovieTask loadTask;
	
	ImageButton reloadButton;
	View emptyView;
	private AlertDialog tipsDialog;
	
	/**
	 * Acts only on the empty_reload id; cancelling first keeps a single task writing the shared
	 * fields.
	 */
	private final View.OnClickListener reloadClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.empty_reload:
				emptyView.setVisibility(View.GONE);
				reloadButton.setFocusable(false);
				contentView.setVisibility(View.GONE);
				cancelLoad();
				loadTask = new LoadMovieTask();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					loadTask.execute();
				} else {
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				break;
			}
		}
	};
}

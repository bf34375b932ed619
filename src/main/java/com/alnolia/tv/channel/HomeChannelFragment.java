/*
 * Shows the home channel grid. A background task fetches the home channel list, starts a second
 * task that loads categories for the default filters, and turns the channels into UgcChannelRecord
 * tiles that a ChannelAdapter places in the MetroContainer. The list holds server channels, then
 * two fixed entries, then the user's stored channels, then one trailing add tile. Returning with
 * RESULT_OK from the add screen (4096) or the manage screen (4097) rebuilds the list and refreshes
 * the grid, trying to keep focus at the same index.
 */
package com.alnolia.tv.channel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.UgcChannelRecord;
import com.alnolia.data.local.UgcChannelRecordDao;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Filter;
import com.alnolia.tv.data.HomeChannel;
import com.alnolia.tv.data.HomeChannelList;
import com.alnolia.tv.homepage.BaseMetroFragment;
import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.homepage.MetroContainer;
import com.alnolia.tv.homepage.MovieListActivity;
import com.alnolia.tv.homepage.RootRelativeLayout;
import com.alnolia.tv.util.Logger;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class HomeChannelFragment extends BaseMetroFragment implements View.OnClickListener,
		View.OnFocusChangeListener {
	private static final Logger LOG = Logger.getLogger(HomeChannelFragment.class.getName());
	
	private ProgressBar progressBar;
	private View emptyView;
	private ImageButton reloadButton;
	private TextView tipsView;
	private MetroContainer metroContainer;
	private ArrayList<UgcChannelRecord> channelRecords;
	private HomeChannelList channelList;
	
	private MetroContainer.MetroAdapter metroAdapter;
	
	private Filter.NamedValue[] defaultFilters;
	
	private UgcChannelRecordDao dao;

	private DataProxy dataProxy;
	
	/**
	 * Written by ChannelCategoryListener and shared across fragment instances; null until a
	 * category task first delivers a result.
	 */
	public static Category[] categories;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dataProxy = DataProxy.getInstance();
		dao=new UgcChannelRecordDao(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataProxy = DataProxy.getInstance();
		dao=new UgcChannelRecordDao(getActivity());
		channelRecords=new ArrayList<UgcChannelRecord>();
		ChannelTypeUtil.getInstance();
		defaultFilters=ChannelTypeUtil.getDefaultFilters();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("onCreateView");
		View view= inflater.inflate(R.layout.fragment_home_channel, container,false);
		progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
		metroContainer = (MetroContainer) view.findViewById(R.id.metro_widget);
		emptyView = view.findViewById(R.id.empty_view);
		tipsView = (TextView) view.findViewById(R.id.menu_tips);
		emptyView.setVisibility(View.GONE);
		reloadButton = (ImageButton) emptyView.findViewById(R.id.empty_reload);
		reloadButton.setVisibility(View.GONE);
		String tips = getResources().getString(R.string.menu_tips_more);
		SpannableString spannable = new SpannableString(tips);
		// Colors characters 1 to 3 of the tip (end index 4 is exclusive), so the string needs at
		// least four characters or setSpan throws.
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.menu_tips_highlight)),
				1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tipsView.setText(spannable);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.debug("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		LOG.debug("start load data.");
		// Cancels any earlier load so only one LoadDataTask is tracked; the pool executor lets it
		// run alongside the category task.
		cancelLoadTask();
		loadTask = new LoadDataTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroy() {
		LOG.debug("onDestroy");
		super.onDestroy();
		// Cancelling makes LoadDataTask.onPostExecute return early, so it does not touch this
		// fragment's views after destruction.
		cancelLoadTask();
	}

	/**
	 * Rebuilds the adapter over channelRecords. With isUpdate, the focused tile's index is saved,
	 * focus moves to the navigation view, and all children are removed before the adapter re-adds
	 * them; the tile at the saved index then takes focus and the scroll view moves right by twice
	 * the extra scroll space. An index of -1 or past the end makes getChildAt return null,
	 * skipping that step.
	 */
	private void updateMetroView(boolean isUpdate) {
		if (getActivity() == null) {
			return;
		}
		tipsView.setVisibility(View.VISIBLE);
		metroAdapter = new ChannelAdapter(getActivity(), channelRecords, this, this);
		int preIndex = -1;
		if (isUpdate) {
			preIndex = metroContainer.indexOfChild(metroContainer.getFocusedChild());
			View naviView = ((MainActivity) getActivity()).getNaviFragment().getFocusView();
			if (naviView != null) {
				naviView.requestFocus();
			}
			metroContainer.removeAllViews();
		}
		metroContainer.setAdapter(metroAdapter);
		if (isUpdate) {
			View updateView = metroContainer.getChildAt(preIndex);
			if (updateView != null) {
				updateView.requestFocus();
				HorizontalScrollView scrollView = (HorizontalScrollView) metroContainer.getParent();
				scrollView.smoothScrollBy(metroContainer.getExtraScrollSpace() * 2, 0);
			}
		}
		restoreFocus();
	}

	private LoadDataTask loadTask;

	/**
	 * The result is a Boolean, true only when the home channel list has at least one entry.
	 */
	private final class LoadDataTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean success = false;
			channelList = dataProxy.getHomeChannelList();
			if (channelList != null && channelList.data != null && channelList.data.length > 0) {
				// An earlier category load is cancelled so only the newest one reaches the
				// callback; the filters are wrapped in an outer array because the task's varargs
				// element is itself an array.
				cancelCategoryTask();
				categoryTask = new CategoryLoadTask(new ChannelCategoryListener(HomeChannelFragment.this));
				categoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Filter.NamedValue[][]{defaultFilters});

				buildChannelList();
				success=true;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task returns before any view change, including hiding the progress bar.
			if(isCancelled())
				return;
			// On failure the empty view appears, but its reload button stays hidden as set in
			// onCreateView.
			if ((Boolean) result) {
				updateMetroView(false);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A focused tile is recorded by the container and grows to 105% over 200 ms, then the
		// MainActivity root is invalidated; losing focus shrinks it back in 100 ms.
		if (hasFocus) {
			metroContainer.setFocusedView(v);
			v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					FragmentActivity fa = getActivity();
					if (fa != null && fa instanceof MainActivity) {
						((MainActivity) fa).invalidateRoot();
					}
					
				}
			}).start();
		} else {
			v.animate().scaleX(1).scaleY(1).setDuration(100).start();
		}
	}

	@Override
	public void onClick(View v) {
		// The view's tag is read as its record. Types 0 and 1 (server channels), 0 (fixed entries)
		// and 2 (user channels) open MovieListActivity with the record URL; type 3, the add tile,
		// stops any category load and opens AddChannelActivity with request 4096.
		UgcChannelRecord record = (UgcChannelRecord) v.getTag();
		if (record != null) {
			switch (record.type) {
			case 0:
			case 1:
			case 2:
				Bundle bundle = new Bundle();
				bundle.putString("category_info_key", record.url);
				launchActivity(MovieListActivity.class, bundle);
				break;
			case 3:
				cancelCategoryTask();
				startActivityForResult(new Intent(getActivity(), AddChannelActivity.class),
						4096);
				break;
			}
		}
	}
	
	/**
	 * With no channels the method returns before clearing, so the previous records stay.
	 */
	private void buildChannelList() {
		if (channelList == null|| channelList.data == null || channelList.data.length <=0) 
			return;
		
		channelRecords.clear();
			for (HomeChannel channel : channelList.data) {
			UgcChannelRecord record=new UgcChannelRecord();
			// the channel type is the value of the "type,<value>" segment of the url
			String typeValue=null;
			// For path segments act,1 and type,movie this yields movie; only the first segment
			// starting with type counts, and a URL without one leaves channel_type null.
			if (!TextUtils.isEmpty(channel.url)) {
				String[] arr=channel.url.split("/");
				if (arr!=null && arr.length!=0) {
					for (int i = 0; i < arr.length; i++) {
						String part=arr[i];
						if (part.startsWith("type")) {
							typeValue=part.split(",")[1];
							break;
						}
					}
				}
				
			}
			record.channel_type=typeValue;
			record.set(channel.index, channel.title, channel.icon, channel.poster, channel.url);
			// An empty layoutType counts as 0; only the exact string 1 makes the record type 1,
			// and anything else gives type 0.
			int type = TextUtils.isEmpty(channel.layoutType) ? 0 : Integer.parseInt(channel.layoutType);
			record.layoutType = type;
			if ("1".equals(channel.layoutType)) {
				record.type = 1;
			} else {
				record.type = 0;
			}
			
			channelRecords.add(record);
		}
		
		// Two fixed entries follow the server channels, with indexes 7 and 8 and channel types
		// video and mtv, both opening as type 0.
		UgcChannelRecord video_record=new UgcChannelRecord();
		video_record.channel_type="video";
		video_record.layoutType=0;
		video_record.type=0;
		video_record.set(7, "视频快讯", "", "", "http://list.pad.example/common_mobile_list/act,1/type,video/");
		channelRecords.add(video_record);
		
		UgcChannelRecord video_record1=new UgcChannelRecord();
		video_record1.channel_type="mtv";
		video_record1.layoutType=0;
		video_record1.type=0;
		video_record1.set(8, "MTV", "", "", "http://list.pad.example/common_mobile_list/act,1/type,mtv/");
		channelRecords.add(video_record1);
		

		
		// User channels from the local store come after the fixed entries and are marked type 2.
		List<UgcChannelRecord> ugcRecords=dao.findAll();
		if (ugcRecords!=null && ugcRecords.size()>0) {
			LOG.info("ugc size "+ ugcRecords.size());
			for (UgcChannelRecord ugcRecord:ugcRecords) {
				ugcRecord.type = 2;
			}
			
			channelRecords.addAll(ugcRecords);
		}
		// A blank type 3 record ends every built list; onClick treats it as the add tile.
		UgcChannelRecord record = new UgcChannelRecord();
		record.type = 3;
		channelRecords.add(record);
    }
	
	private void cancelLoadTask() {
		if (loadTask != null && !loadTask.isCancelled()) {
			LOG.debug("stop load data.");
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	@Override
	protected int getLeftFocusId() {
		return 1;
	}

	@Override
	protected int getRightFocusId() {
		return (channelRecords == null || channelRecords.size() <= 0) ? -1 : channelRecords.size();
	}

	@Override
	public int getDefaultFocusId() {
		return 2;
	}
	
	private CategoryLoadTask categoryTask;
	
	/**
	 * A cancelled CategoryLoadTask skips its callback, so categories keeps its earlier value.
	 */
	private void cancelCategoryTask() {
		if (categoryTask != null) {
			categoryTask.cancel(true);
			categoryTask = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both screens report changes with RESULT_OK; any other result, such as leaving the
		// manager without deleting, leaves the grid as it is.
		if (requestCode == 4096
				&& resultCode == Activity.RESULT_OK) {
			
			reloadChannels();
		} else if(requestCode==4097
				&& resultCode == Activity.RESULT_OK){
			reloadChannels();
		}
	}
	
	/**
	 * 重新载入频道列表
	 */
	private void reloadChannels() {
		buildChannelList();
		// The refresh is skipped when at most one record is left, since the add tile alone gives
		// nothing to show.
		if (channelRecords == null || channelRecords.size() <= 1) {
			return;
		}
		updateMetroView(true);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = null;
		// For entering transitions with an animation resource, focus blur is off while the
		// animation runs, then back on with a root invalidate; other cases use the base animation.
		if (enter && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					RootRelativeLayout.focusBlurEnabled = false;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					RootRelativeLayout.focusBlurEnabled = true;
					FragmentActivity fa = getActivity();
					if (fa != null && fa instanceof MainActivity) {
						((MainActivity) fa).invalidateRoot();
					}
				}
			});
		} else {
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return anim;
	}
	
	@Override
	public final void addMenuItems(KankanActivity.OptionsMenu menu) {
		super.addMenuItems(menu);
		menu.addItem(new KankanActivity.MenuItem(1, getResources().getDrawable(R.drawable.menu_del_channel),
				getResources().getString(R.string.delete_ugc_channel), (byte) 0));
	}
	
	@Override
	public final void onMenuAction(int id) {
	  super.onMenuAction(id);
	  // Menu item 1 opens the manager only when the store has user channels, using request 4097 so
	  // that deletions trigger a reload; otherwise a short toast is shown.
	  if (id == 1) {
	  	List<UgcChannelRecord> ugcRecords=dao.findAll();
	  	if (ugcRecords!=null && ugcRecords.size()>0) {
	  		startActivityForResult(new Intent(getActivity(), UserChannelManagerActivity.class),
	  				4097);
	  	}else {
			Toast.makeText(getActivity(), "还没有自定义频道哦", Toast.LENGTH_SHORT).show();
		}
	  }
	  
  }

}

/*
 * Builds one tile view per channel record for a MetroContainer grid and attaches the caller's
 * focus and click listeners to each tile. The record's type picks the layout. Type 3 tiles get
 * only a background. Type 2 tiles show a channel name and filter group. Other tiles get a local
 * poster, a remote poster for three channel types, and a logo chosen by channel type. When a
 * remote poster finishes loading, a MainActivity host is asked to invalidate its root.
 */
package com.alnolia.tv.channel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnolia.data.local.UgcChannelRecord;
import com.alnolia.tv.data.ChannelType;
import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.homepage.MetroContainer;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each getView call inflates a new view; views are never recycled, so every call costs a full
 * inflate.
 */
public final class ChannelAdapter extends MetroContainer.MetroAdapter {
	private Activity activity;

	private LayoutInflater inflater;

	private View.OnFocusChangeListener focusListener;

	private View.OnClickListener clickListener;

	/**
	 * The list passed in is kept by reference, not copied, so later changes by the caller show up
	 * in getCount and getView.
	 */
	private ArrayList<UgcChannelRecord> records;

	private static HashMap<String, Integer> channelIcons = new HashMap<String, Integer>();
	static {
		channelIcons.put("movie", R.drawable.video_more_movie);
		channelIcons.put("teleplay", R.drawable.video_more_tv);
		channelIcons.put("tv", R.drawable.video_more_variety);
		channelIcons.put("anime", R.drawable.video_more_anim);
	}
	
    /**
     * Only successful loads do anything here: the host activity, if it is a MainActivity, gets
     * invalidateRoot so the tile can be redrawn with the new bitmap.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        
        @Override
        public void onLoadingCancelled(String imageUri, View loadedView) {
        }
        
        @Override
        public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
        }
        
        @Override
        public void onLoadingStarted(String imageUri, View loadedView) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
            if (ChannelAdapter.this.activity != null&&ChannelAdapter.this.activity instanceof MainActivity) {
                ((MainActivity) ChannelAdapter.this.activity).invalidateRoot();
            }
        }
    };
	
	public ChannelAdapter(Activity activity,
			ArrayList<UgcChannelRecord> records,
			View.OnFocusChangeListener focusListener, View.OnClickListener clickListener) {
		this.activity = activity;
		this.records = records;
		inflater = LayoutInflater.from(activity);
		this.focusListener = focusListener;
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public View getView(int position) {
		// 按记录类型选择布局：0 普通，1 横版，2 UGC，3 添加
		View view = inflater.inflate(
				getRecord(position).type == 0 ? R.layout.home_channel_item_normal
						: (getRecord(position).type == 1 ? R.layout.home_channel_item_landscape
								: (getRecord(position).type == 2 ? R.layout.home_channel_item_ugc
										: (getRecord(position).type == 3 ? R.layout.home_channel_item_add : 0))),
				null);
		// The record is read again so the rest of the method can use one local instead of repeated
		// lookups.
		UgcChannelRecord record = getRecord(position);
		// Ids are offset by one: position 0 gets id 1, position 5 gets id 6.
		view.setId(position + 1);
		view.setOnFocusChangeListener(focusListener);
		view.setOnClickListener(clickListener);

		if (view != null) {
			// The record rides on the view as its tag, so code that only has the view, such as the
			// shared listeners, can get the record back.
			view.setTag(record);
			// Type 3 is the add tile: it gets only the blue background, with no text or images
			// bound.
			if(record.type==3){
				view.setBackgroundColor(activity.getResources().getColor(R.color.home_channel_item_bg_blue));
			}else{
				// Type 2 tiles show the display name of channel_type as the title and filter_group
				// on the second line.
				if (record.type == 2) {
					view.setBackgroundColor(activity.getResources().getColor(R.color.home_channel_item_bg_blue));
					TextView title = (TextView)view.findViewById(R.id.home_channel_item_tv_title);
					TextView filtergroup = (TextView)view.findViewById(R.id.home_channel_item_tv_filtergroup);
					title.setText(ChannelType.getName(record.channel_type));
					filtergroup.setText(record.filter_group);
				}else{
					// Types 0 and 1 share this branch; only their layouts differ.
					ImageView icon = (ImageView) view.findViewById(R.id.home_channel_item_iv_poster);
					ImageView mark = (ImageView) view.findViewById(R.id.home_channel_item_iv_logo);
					((TextView) view.findViewById(R.id.home_channel_item_tv_title)).setText(record.title);
					// The local background image is set first, so it stays when posterUrl is
					// empty.
					if ("movie".equals(record.channel_type)) {
						icon.setImageResource(R.drawable.home_channel_movie_bg);
					}else if ("anime".equals(record.channel_type)) {
						icon.setImageResource(R.drawable.home_channel_anime_bg);
					} else if ("teleplay".equals(record.channel_type)) {
						icon.setImageResource(R.drawable.home_channel_tv_bg);
					}
					// Only movie, anime and teleplay records fetch a remote poster into the same
					// ImageView.
					if("movie".equals(record.channel_type)||"anime".equals(record.channel_type)||"teleplay".equals(record.channel_type)){
						String posterUrl = record.posterUrl;
						if (!TextUtils.isEmpty(posterUrl)) {
							ImageLoader.getInstance().displayImage(posterUrl, icon, imageListener);
							ImageLoader.getInstance().displayImage(posterUrl, icon, imageListener);
						}
					}
					// A value of -1 means no logo. An empty or unlisted channel_type leaves the
					// logo view as inflated; for example "tv" maps to the variety show logo and
					// "teleplay" to the tv logo.
					int res = -1;
					String key = record.channel_type;
					if (!TextUtils.isEmpty(key)) {
						if ("anime".equals(key)) {
							res = R.drawable.home_channel_anime;
						} else if ("documentary".equals(key)) {
							res = R.drawable.home_channel_documentary;
						} else if ("movie".equals(key)) {
							res = R.drawable.home_channel_movie;
						} else if ("mtv".equals(key)) {
							res = R.drawable.home_channel_mtv;
						} else if ("video".equals(key)) {
							res = R.drawable.home_channel_news;
						} else if ("lesson".equals(key)) {
							res = R.drawable.home_channel_opencource;
						} else if ("teleplay".equals(key)) {
							res = R.drawable.home_channel_tv;
						} else if ("tv".equals(key)) {
							res = R.drawable.home_channel_variety_show;
						} else if ("ph".equals(key)) {
							res = R.drawable.home_channel_preview;
						} else if ("vmovie".equals(key)) {
							res = R.drawable.home_channel_vmovie;
						}
					}
					if (res != -1) {
						mark.setImageResource(res);
					}
					view.setBackgroundColor(activity.getResources().getColor(R.color.home_channel_item_bg_blue));
				}
			}
		}

		return view;
	}

	/**
	 * Every tile takes exactly one span, whatever its type.
	 */
	@Override
	public int getSpan(int position) {
		return 1;
	}

	/**
	 * Out-of-range positions throw IndexOutOfBoundsException from ArrayList.get.
	 */
	private UgcChannelRecord getRecord(int pos) {
		return records.get(pos);
	}
}

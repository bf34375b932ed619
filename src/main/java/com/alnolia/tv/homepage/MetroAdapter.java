/*
 * Turns a HomePage into the flat tile list a MetroContainer displays, and inflates each tile's
 * view on request. The constructor flattens the page once into items, mixing real movies with
 * synthetic Movie entries that getView recognises by id: 0 for the search/favorite/history tile, 1
 * for each channel's more-videos tile. getView picks a layout from layoutType, assigns a view id,
 * and tags the view so the shared click and focus listeners can tell tile kinds apart, then fills
 * it. getSpan derives a width from the same layoutType.
 */
package com.alnolia.tv.homepage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnolia.tv.data.Channel;
import com.alnolia.tv.data.HomePage;
import com.alnolia.tv.data.Movie;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class MetroAdapter extends MetroContainer.MetroAdapter {
	//更多视频图标
	private static HashMap<String, Integer> MORE_ICONS = new HashMap<String, Integer>();
	//更多视频图标、label 对应的 resId 映射
	static {
		// Keys are Channel.type values; getView uses the mapped icon both as the more tile's
		// poster and as the key for choosing its text and background colour.
		MORE_ICONS.put("movie", R.drawable.video_more_movie);
		MORE_ICONS.put("teleplay", R.drawable.video_more_tv);
		MORE_ICONS.put("tv", R.drawable.video_more_variety);
		MORE_ICONS.put("anime", R.drawable.video_more_anim);
	}
	
	private HomePage homePage;
	private Context context;
	private LayoutInflater inflater;
	
	private View.OnFocusChangeListener focusListener;
	private View.OnClickListener clickListener;
	
	/**
	 * Flattened tile list built once in the constructor; every position passed to getView, getSpan
	 * and getItem indexes into it.
	 */
	private ArrayList<Movie> items = new ArrayList<Movie>();
	
	/**
	 * 加载海报异步监听器
	 */
	private ImageLoadingListener posterLoadListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View loadedView) {
		}
		@Override
		public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
		}
		@Override
		public void onLoadingCancelled(String imageUri, View loadedView) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View loadedView, Bitmap image) {
			// Runs after each poster finishes loading and calls invalidateRoot when the context is
			// a MainActivity; load failures and cancellations do nothing.
			if(context != null && context instanceof MainActivity) {
				((MainActivity)context).invalidateRoot();
			}
		}
	};
	
	public MetroAdapter(Context context, HomePage homePage, View.OnFocusChangeListener focusListener, View.OnClickListener clickListener) {
		this.context = context;
		this.homePage = homePage;
		inflater = LayoutInflater.from(context);
		this.focusListener = focusListener;
		this.clickListener = clickListener;
		// items is filled here, so homePage must be non-null with non-null movies and channels
		// arrays.
		buildItems();
	}
	
	/**
	 * 根据首页信息构造出适用于宫格显示的数据结构
	 */
	private void buildItems() {
		// Order is: top movies with tv_display 1, one extra tile, then for each channel its
		// displayed movies followed by a more tile. Example: 3 displayed top movies and 2 channels
		// with 2 displayed each give 3 + 1 + 2 × (2 + 1) = 10 items.
		for(Movie m : homePage.movies) {
			if(m.tv_display == 1) {
				items.add(m);
			}
		}
		//额外添加的部分
		Movie other = new Movie();
		// Id 0 is how getView recognises this shortcut tile; its label stays unset.
		other.id = 0;
		other.layoutType = 3; //额外功能布局
		items.add(other);
		//栏目推荐
		for(int i = 0 ; i < homePage.channels.length ; ++i) {
			Channel channel = homePage.channels[i];
			for(Movie m : channel.movies) {
				if(m.tv_display == 1) {
					items.add(m);
				}
			}
			//更多视频
			Movie more = new Movie();
			// Id 1 marks a more-videos tile; the channel type kept as label drives the icon lookup
			// and the click handler.
			more.id = 1;
			more.label = channel.type;
			more.layoutType = 4; //更多视频布局
			items.add(more);
		}
	}

	@Override
	public View getView(int position) {
		//获取数据
		int layoutType = getLayoutType(position);
		Movie movie = getItem(position);
		//选择项目布局
		int layoutId = 0;
		switch(layoutType) {
		case 1: //竖版
			layoutId = R.layout.metro_item_portrait;
			break;
		case 2: //横版
			layoutId = R.layout.metro_item_landscape;
			break;
		case 3: //额外功能
			layoutId = R.layout.metro_item_extra;
			break;
		case 0: //常规
			layoutId = R.layout.metro_item_normal;
			break;
		case 4: //更多视频
			layoutId = R.layout.metro_item_more;
			break;
		}
		//生成Item布局
		View metroItem = inflater.inflate(layoutId, null);
		// Position 0 gets id 1, position 1 gets id 2, and so on; more-videos tiles replace theirs
		// with 1000 below.
		metroItem.setId(position + 1);
		//焦点监听
		metroItem.setOnFocusChangeListener(focusListener);
		metroItem.setOnClickListener(clickListener);
		//填充解构视图
		if (metroItem != null) {
			if(movie.id == 1) { //更多视频
				metroItem.setId(1000); //点击时以此id识别更多视频项目
				// This label string tag is what HomePageFragment passes on as channel_tab_info.
				metroItem.setTag(movie.label);
				TextView more = (TextView)metroItem.findViewById(R.id.more_txt);
				// Text is chosen from the mapped icon rather than the label itself; for example
				// label teleplay maps to video_more_tv, so it gets the more_tv text and the
				// more_tv colour.
				switch(MORE_ICONS.get(movie.label)) {
				case R.drawable.video_more_anim:
					more.setText(R.string.more_anim);
					break;
				case R.drawable.video_more_movie:
					more.setText(R.string.more_movie);
					break;
				case R.drawable.video_more_tv:
					more.setText(R.string.more_tv);
					break;
				case R.drawable.video_more_variety:
					more.setText(R.string.more_variety);
					break;
				}
				ImageView posterImage = (ImageView) metroItem.findViewById(R.id.poster);
				posterImage.setImageResource(MORE_ICONS.get(movie.label));
				Resources resources = context.getResources();
				int colorId = 0;
				switch(MORE_ICONS.get(movie.label)) {
				case R.drawable.video_more_anim:
					colorId = R.color.more_anim;
					break;
				case R.drawable.video_more_movie:
					colorId = R.color.more_movie;
					break;
				case R.drawable.video_more_tv:
					colorId = R.color.more_tv;
					break;
				case R.drawable.video_more_variety:
					colorId = R.color.more_variety;
					break;
				}
				posterImage.setBackgroundColor(resources.getColor(colorId));
			} else if(movie.id == 0){ //搜索、收藏、历史等功能
				metroItem.setTag(movie.label);
				View search = metroItem.findViewById(R.id.extra_search);
				View favorite = metroItem.findViewById(R.id.extra_favorite);
				View history = metroItem.findViewById(R.id.extra_history);
				// The shortcut buttons share the fragment's listeners; HomePageFragment routes
				// their clicks by these view ids.
				if(search != null) {
					search.setOnClickListener(clickListener);
					search.setOnFocusChangeListener(focusListener);
				}
				if(favorite != null) {
					favorite.setOnClickListener(clickListener);
					favorite.setOnFocusChangeListener(focusListener);
				}
				if(history != null) {
					history.setOnClickListener(clickListener);
					history.setOnFocusChangeListener(focusListener);
				}
			} else { //其他常规视频项目
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.poster = (ImageView) metroItem.findViewById(R.id.poster);
				viewHolder.bitrate = (ImageView) metroItem.findViewById(R.id.bitrate);
				viewHolder.title = (TextView) metroItem.findViewById(R.id.title);
				viewHolder.movie = movie;
				
				// The ViewHolder tag lets the fragment's listeners reach this tile's title and its
				// Movie.
				metroItem.setTag(viewHolder);
				if(null != viewHolder.title) {
					viewHolder.title.setText(movie.title);
				}
				if(null != viewHolder.poster) {
					//加载图片
					ImageLoader.getInstance().displayImage(movie.getPosterUrl(), viewHolder.poster, posterLoadListener);
				}
				if(null != viewHolder.bitrate) {
					//分辨率显示
					if(movie.bitrate != null && !movie.bitrate.equals("")) {
						if(movie.bitrate.equalsIgnoreCase("720P")) { 
							viewHolder.bitrate.setVisibility(View.VISIBLE);
							viewHolder.bitrate.setImageResource(R.drawable.detail_profile_720p);
						} else if(movie.bitrate.equalsIgnoreCase("1080P")) {
							viewHolder.bitrate.setVisibility(View.VISIBLE);
							viewHolder.bitrate.setImageResource(R.drawable.detail_profile_1080p);
						} else {
							viewHolder.bitrate.setVisibility(View.GONE);
						}
					} else {
						viewHolder.bitrate.setVisibility(View.GONE);
					}
				}
			}
		}

		return metroItem;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public int getSpan(int position) {
		int layoutType = getLayoutType(position);
		switch(layoutType) {
		case 2: //横版
			return 1;
		case 1: //竖版
			return 2;
		case 0: //常规
			return 1;
		case 3: //额外功能
			return 2;
		case 4: //更多视频
			return 1;
		}
		return 1;
	}
	
	private int getLayoutType(int position) {
		Movie movie = getItem(position);
		return movie.layoutType;
	}
	
	private Movie getItem(int position) {
		return items.get(position);
	}

	/**
	 * ViewHolder Pattern : 常规视频项目布局
	 */
	static final class ViewHolder {
		//海报
		public ImageView poster;
		//分辨率
		public ImageView bitrate;
		//标题
		public TextView title;
		//视频实体
		public Movie movie;
	}
}

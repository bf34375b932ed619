/*
 * Turns two broadcast actions into listener calls: "favorite loaded" goes to the
 * FavoriteLoadListener and "playrecord loaded" goes to the PlayRecordLoadListener, with one
 * listener slot for each. Owners set the listeners and register the receiver with a filter for the
 * actions they want; an action with no listener set, or any other action, is ignored.
 */
package com.alnolia.tv.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 数据加载完成的广播接收器
 */
public final class PlayRecordReceiver extends BroadcastReceiver {

	private FavoriteLoadListener favoriteListener;
	private PlayRecordLoadListener playRecordListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The registering fragments filter by action, so delivered intents carry one of the listed
		// actions.
		String action = intent.getAction();
		if (action.equals("com.alnolia.tv.favorite.loaded")) {
			if (null != favoriteListener) {
				favoriteListener.onFavoriteLoaded();
			}
		} else if(action.equals("com.alnolia.tv.playrecord.loaded")){
			if (null != playRecordListener) {
				playRecordListener.onPlayRecordLoaded();
			}
		}
	}

	/**
	 * 播放记录加载完成的事件监听
	 */
	public interface PlayRecordLoadListener {

		/** 播放记录加载完成 */
		void onPlayRecordLoaded();
	}
	
	/**
	 * 播放记录加载完成的监听器
	 * 
	 * @param aListener
	 *            - 监听器
	 */
	public void setPlayRecordListener(PlayRecordLoadListener aListener) {
		this.playRecordListener = aListener;
	}
	
	/**
	 * 收藏记录加载完成的事件监听
	 */
	public interface FavoriteLoadListener {

		/** 收藏数据加载完成 */
		void onFavoriteLoaded();
	}

	/**
	 * 收藏记录加载完成的监听器
	 * 
	 * @param aListener
	 *            - 监听器
	 */
	public void setFavoriteListener(FavoriteLoadListener aListener) {
		this.favoriteListener = aListener;
	}
}

/*
 * Mutable data for one tile: the id, title, icon and background are fixed at construction, while
 * poster, status and count label stay null until load tasks or download updates fill them in.
 */
package com.alnolia.tv.user;

import android.graphics.drawable.Drawable;

/**
 * 个人中心首页条目信息
 */
public final class UserCenterItem {

	int id;

	/**
	 * 标题,类似"播放历史’、"我的收藏’、’下载管理’
	 */
	String title;

	private Drawable icon;

	/** 海报地址 */
	String poster;

	/** 下载状态 */
	String status;

	/** 数目文字 */
	String countLabel;

	int backgroundResId;

	public UserCenterItem(final int id, final String title,
			final Drawable icon, int backgroundResId) {
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.poster = null;
		this.countLabel = null;
		this.backgroundResId = backgroundResId;
	}

}

/*
 * Lists filter values as text items for the channel's nav list, colouring each item from the host
 * fragment's selection and focus state. Each getView call inflates a fresh item view, so views are
 * never reused.
 */
package com.alnolia.tv.homepage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolia.tv.data.Filter;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;

/**
 * 子Filter
 */
public final class NavAdapter extends BaseAdapter {

	private ChannelFragment host;
	private LayoutInflater inflater; // 通过LayoutInflater就可以实例化一个xml布局文件
	private ArrayList<Filter.NamedValue> filters;

	public NavAdapter(ChannelFragment activity, LayoutInflater inflater, ArrayList<Filter.NamedValue> filters) {
		host = activity;
		this.inflater = inflater;
		this.filters = filters;
	}

	@Override
	public int getCount() {
		return (filters != null && filters.size() > 0) ? filters.size() : 0;
	}

	public Filter.NamedValue getFilter(int index) {
		// Returns null for a null or empty list; otherwise an out-of-range index throws, as
		// List.get does.
		return (filters != null && filters.size() > 0) ? filters.get(index) : null;
	}

	@Override
	public Object getItem(int position) {
		return getFilter(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 负责处理将数据层上的数据和视图层的UI显示组合在一起
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.movielist_nav_item, null);
		TextView mTextItem = (TextView) convertView.findViewById(R.id.filter_tv_list_item);
		mTextItem.setText(filters.get(position).label);

		if (position == host.getSelectedNavIndex()) {
			mTextItem.setTextColor(host.getResources().getColor(R.color.filter_title));
		} else {
			mTextItem.setTextColor(host.getResources().getColor(R.color.white));
		}
		// While the nav list is focused, the item at the selected filter index is set back to
		// white, overriding the selected nav colour.
		if (host.isNavListFocused() && position == host.getSelectedFilterIndex()) {
			mTextItem.setTextColor(host.getResources().getColor(R.color.white));
		}
		return convertView;
	}
}

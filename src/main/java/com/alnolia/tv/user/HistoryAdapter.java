/*
 * Feeds a GridView of play records into user_center cells, binding the poster, title, resolution
 * badge, a timing line and an icon for the device type. It keeps the list passed to its
 * constructor and changes it in place: replaceRecords, clear and removeRecords each redraw the
 * grid. setEditMode only stores a flag that shows on the next redraw. Checkbox state is read from
 * the GridView's checked positions, so it stays right when cells are recycled.
 */
package com.alnolia.tv.user;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.tv.util.AppUtils;
import com.cyvolio.kankan.tv.R;

import java.util.List;
import java.util.Locale;

public final class HistoryAdapter extends BaseAdapter {
	/**
	 * Caches the child views of a recycled cell on its tag. The layout matches the favorites cell,
	 * but only these views are bound here.
	 */
	final class ViewHolder {
		TextView title;
		TextView timing;
		ImageView poster;
		ImageView device;
		ImageView profile;
		CheckBox checkBox;
		View checkBackground;
	}

	private Context context;
	private List<PlayRecord> records;
	private boolean editMode;
	private GridView gridView;

	public HistoryAdapter(GridView gridView, Context context,
			List<PlayRecord> records) {
		this.gridView = gridView;
		this.context = context;
		this.records = records;
	}

	@Override
	public final int getCount() {
		return records != null ? records.size() : 0;
	}

	/**
	 * Returns null for any position outside 0 to getCount()-1 instead of throwing.
	 */
	public final PlayRecord getRecord(int position) {
		return position >= 0 && position < getCount() && records != null ? records
				.get(position) : null;
	}

	@Override
	public final Object getItem(int position) {
		return getRecord(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// 取已缓存对象
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.user_center, null);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.movie_title);
			viewHolder.timing = (TextView) convertView
					.findViewById(R.id.movie_timing);
			viewHolder.poster = (ImageView) convertView
					.findViewById(R.id.movie_poster);
			viewHolder.profile = (ImageView) convertView
					.findViewById(R.id.profile);
			viewHolder.device = (ImageView) convertView
					.findViewById(R.id.movie_device);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checket);
			viewHolder.checkBackground = convertView
					.findViewById(R.id.checketbg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Reads the list directly, so position must be within range.
		PlayRecord playRecord = records.get(position);
		ImageLoader.getInstance().displayImage(
				playRecord.verbigposter, viewHolder.poster);
		viewHolder.title.setText(Html.fromHtml(playRecord.movietitle));
		// resolution must be non-null. Only the exact strings 720P and 1080P show a badge, and any
		// other value hides it.
		if (playRecord.resolution.equals("720P")) {
			viewHolder.profile.setVisibility(View.VISIBLE);
			viewHolder.profile.setImageResource(R.drawable.detail_profile_720p);
		} else if (playRecord.resolution.equals("1080P")) {
			viewHolder.profile.setVisibility(View.VISIBLE);
			viewHolder.profile
					.setImageResource(R.drawable.detail_profile_1080p);
		} else {
			viewHolder.profile.setVisibility(View.INVISIBLE);
		}
		viewHolder.checkBox.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
		// The checked state comes from the GridView rather than the record, so a reused cell
		// reflects its new position.
		viewHolder.checkBox.setChecked(gridView.isItemChecked(position));
		// An alpha of 0.6 dims the cell in edit mode, and 0 hides the overlay otherwise.
		if (editMode) {
			viewHolder.checkBackground.setAlpha(.6f);
		} else {
			viewHolder.checkBackground.setAlpha(0f);
		}
		// movietiming is formatted by AppUtils.formatDuration and inserted into the look_update
		// template using the default locale.
		String formated = String.format(Locale.getDefault(), context
				.getResources().getString(R.string.look_update),
				AppUtils.formatDuration(playRecord.movietiming));
		viewHolder.timing.setText(formated);
		// 设置设备图标
		String devicetype = playRecord.devicetype;
		// A null or empty devicetype hides the icon. tv, phone or iPhone, pad or iPad, and pc each
		// map to an icon, and any other value also hides it. Matching is case-sensitive, so TV
		// falls into the hidden case.
		if (TextUtils.isEmpty(devicetype)) {
			viewHolder.device.setVisibility(View.GONE);
		} else {
			// Visibility is set again on every bind, because a recycled cell may have been hidden
			// for an earlier record.
			viewHolder.device.setVisibility(View.VISIBLE);
			if (devicetype.equals("tv")) {
				viewHolder.device.setImageResource(R.drawable.icon_history_tv);
			} else if (devicetype.equals("phone")
					|| devicetype.equals("iPhone")) {
				viewHolder.device
						.setImageResource(R.drawable.icon_history_phone);
			} else if (devicetype.equals("pad") || devicetype.equals("iPad")) {
				viewHolder.device.setImageResource(R.drawable.icon_history_pad);
			} else if (devicetype.equals("pc")) {
				viewHolder.device
						.setImageResource(R.drawable.icon_history_computer);
			} else {
				viewHolder.device.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	public final void clear() {
		records.clear();
		notifyDataSetChanged();
	}

	/**
	 * Copies the given records into the adapter's own list instead of keeping the argument.
	 */
	public final void replaceRecords(List<PlayRecord> records) {
		this.records.clear();
		this.records.addAll(records);
		notifyDataSetChanged();
	}

	public final void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * removeAll matches records by PlayRecord.equals, then redraws the grid.
	 */
	public final void removeRecords(List<PlayRecord> records) {
		this.records.removeAll(records);
		notifyDataSetChanged();
	}
}

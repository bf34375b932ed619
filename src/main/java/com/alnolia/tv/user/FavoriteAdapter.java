/*
 * Feeds a GridView of favorite records, binding each record's poster, title, follow badge and
 * 720P/1080P badge into a user_center cell. Each cell's checkbox reads its state from the
 * GridView's checked positions rather than storing it here. The list passed to the constructor is
 * kept and changed in place by replaceRecords, clear and removeRecords, and each of these redraws
 * the grid. setEditMode only stores a flag, so callers must call notifyDataSetChanged before the
 * checkboxes and dimming appear.
 */
package com.alnolia.tv.user;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnolia.data.local.FavoriteRecord;
import com.cyvolio.kankan.tv.R;

import java.util.List;

public final class FavoriteAdapter extends BaseAdapter {
	/**
	 * Caches a cell's child views on the cell's tag, so recycled cells skip findViewById.
	 * FavoriteFragment also reads the title from this tag to mark the selected cell.
	 */
	final class ViewHolder {
		TextView title;
		TextView timing;
		ImageView poster;
		ImageView pursue;
		ImageView device;
		ImageView profile;
		ImageView background;
		CheckBox checkBox;
		View checkBackground;
	}

	private Activity activity;
	private List<FavoriteRecord> records;
	private boolean editMode;
	private GridView gridView;

	public FavoriteAdapter(GridView gridView, Activity activity, List<FavoriteRecord> records) {
		this.activity = activity;
		this.gridView = gridView;
		this.records = records;
	}

	@Override
	public final int getCount() {
		return records == null ? 0 : records.size();
	}

	public final FavoriteRecord getRecord(int position) {
		// Returns null for an out-of-range position, such as -1 or getCount(), instead of
		// throwing. Callers check for null before using the record.
		return position >= 0 && position < getCount() && records != null ? records.get(position) : null;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.user_center, null);
			holder.title = (TextView) convertView.findViewById(R.id.movie_title);
			holder.timing = (TextView) convertView.findViewById(R.id.movie_timing);
			holder.poster = (ImageView) convertView.findViewById(R.id.movie_poster);
			holder.pursue = (ImageView) convertView.findViewById(R.id.pursue);
			holder.device = (ImageView) convertView.findViewById(R.id.movie_device);
			holder.profile = (ImageView) convertView.findViewById(R.id.profile);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checket);
			holder.background = (ImageView) convertView.findViewById(R.id.movie_title_bg);
			holder.checkBackground = convertView.findViewById(R.id.checketbg);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Unlike getRecord, this reads the list directly, so position must be within range.
		FavoriteRecord playRecord = records.get(position);
		ImageLoader.getInstance().displayImage(playRecord.verbigposter, holder.poster);
		// Shows the follow badge while fewer episodes are recorded than exist, e.g. 8 of 20, and
		// hides it when the counts are equal. If episodeCount exceeds the total, neither branch
		// runs and a recycled cell keeps its previous badge visibility.
		if (playRecord.episodeCount < playRecord.totalEpisodeCount) {
			holder.pursue.setVisibility(View.VISIBLE);
		} else if (playRecord.totalEpisodeCount == playRecord.episodeCount) {
			holder.pursue.setVisibility(View.INVISIBLE);
		}
		holder.title.setText(Html.fromHtml(playRecord.movietitle));
		// resolution must be non-null. Only the exact strings 720P and 1080P show a badge, and any
		// other value hides it.
		if (playRecord.resolution.equals("720P")) {
			holder.profile.setVisibility(View.VISIBLE);
			holder.profile.setImageResource(R.drawable.detail_profile_720p);
		} else if (playRecord.resolution.equals("1080P")) {
			holder.profile.setVisibility(View.VISIBLE);
			holder.profile.setImageResource(R.drawable.detail_profile_1080p);
		} else {
			holder.profile.setVisibility(View.INVISIBLE);
		}

		holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
		// The checked state comes from the GridView, so it stays correct when a cell is reused for
		// another position.
		holder.checkBox.setChecked(gridView.isItemChecked(position));
		// An alpha of 0.6 dims the cell during edit mode, and 0 makes the overlay fully
		// transparent otherwise.
		if (editMode) {
			holder.checkBackground.setAlpha(0.6f);
		} else {
			holder.checkBackground.setAlpha(0f);
		}
		
		// 收藏列表不显示时长、设备图标和标题背景
		holder.timing.setVisibility(View.GONE);
		holder.device.setVisibility(View.GONE);
		holder.background.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * Copies the given records into the adapter's own list instead of keeping the argument, so the
	 * list the fragment created stays the backing list.
	 */
	public final void replaceRecords(List<FavoriteRecord> records) {
		this.records.clear();
		this.records.addAll(records);
		notifyDataSetChanged();
	}

	public final void clear() {
		records.clear();
		notifyDataSetChanged();
	}

	public final void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * removeAll matches by FavoriteRecord.equals, and the fragment passes the same objects it got
	 * from getRecord.
	 */
	public final void removeRecords(List<FavoriteRecord> records) {
		this.records.removeAll(records);
		notifyDataSetChanged();
	}
}

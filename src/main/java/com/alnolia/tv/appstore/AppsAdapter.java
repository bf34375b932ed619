/*
 * Binds a list of AppUsageInfo entries to grid cells that show an icon, a title and a marker for
 * topped apps. The list is kept by reference, so an owner that edits it and then calls
 * notifyDataSetChanged sees the change. Cells are reused through a ViewHolder stored as the view's
 * tag.
 */
package com.alnolia.tv.appstore;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.local.AppUsageInfo;
import com.cyvolio.kankan.tv.R;

import java.util.List;

/**
 * 所有应用的adapter
 * 
 */
public final class AppsAdapter extends BaseAdapter {

  private List<AppUsageInfo> appInfos;
  private Context context;

  public AppsAdapter(Context context, List<AppUsageInfo> appInfos) {
    this.appInfos = appInfos;
    this.context = context;
  }

  @Override
  public final int getCount() {
    return appInfos.size();
  }

  @Override
  public final Object getItem(int position) {
    return getAppInfo(position);
  }

  public final AppUsageInfo getAppInfo(int position) {
    return appInfos.get(position);
  }

  @Override
  public final long getItemId(int position) {
    // Ids are positions, so an id points at a different app once entries are removed or reordered.
    return position;
  }

  @Override
  public final View getView(int position, View view, ViewGroup parent) {
    ViewHolder holder;
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.allapps_item, null);
      // Each new cell fills the column width and takes its height from the allapps_item_width
      // dimension.
      AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
          context.getResources().getDimensionPixelSize(R.dimen.allapps_item_width));
      view.setLayoutParams(lp);

      holder = new ViewHolder();
      holder.icon = (ImageView) view.findViewById(R.id.allapps_item_iv_icon);
      holder.topIcon = (ImageView) view.findViewById(R.id.allapps_item_iv_topicon);
      holder.title = (TextView) view.findViewById(R.id.allapps_item_tv_title);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    AppUsageInfo info = getAppInfo(position);
    if (info != null) {
      // The marker is set on every bind, so a reused cell never keeps another app's marker.
      if (info.topedTime > 0) {
        holder.topIcon.setVisibility(View.VISIBLE);
      } else {
        holder.topIcon.setVisibility(View.GONE);
      }
      // A null icon leaves the reused cell's previous image in place.
      if (info.icon != null) {
        holder.icon.setImageDrawable(info.icon);
      }
      // A null or empty title is shown as 未知.
      if (!TextUtils.isEmpty(info.title)) {
        holder.title.setText(info.title);
      } else {
        holder.title.setText("未知");
      }
    }
    return view;
  }

  static final class ViewHolder {
    ImageView topIcon;
    ImageView icon;
    TextView title;
  }
}

/*
 * Supplies one tile view per app entry to a metro container. Each getView call inflates a fresh
 * item layout, gives it an id of position plus one, attaches the shared focus and click listeners,
 * and stores a ViewHolder in the view's tag so those listeners can reach the title view and the
 * AppUsageInfo. Every tile spans one cell, and the entries at positions 0 and 1 get fixed
 * background colours.
 */
package com.alnolia.tv.homepage.apps;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.local.AppUsageInfo;
import com.alnolia.tv.homepage.MetroContainer;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;

public final class AppsAdapter extends MetroContainer.MetroAdapter {

    /**
     * Held by reference: getCount and getAppInfo read this list directly, so changes the caller
     * makes show on the next call.
     */
    private ArrayList<AppUsageInfo> apps;
    private LayoutInflater layoutInflater;
    private View.OnFocusChangeListener focusListener;
    private View.OnClickListener clickListener;
    
    public AppsAdapter(Context context, ArrayList<AppUsageInfo> apps, 
            View.OnFocusChangeListener focusListener, View.OnClickListener clickListener) {
        this.apps = apps;
        this.layoutInflater = LayoutInflater.from(context);
        this.focusListener = focusListener;
        this.clickListener = clickListener;
    }

    @Override
    public View getView(int position) {
        View view = layoutInflater.inflate(R.layout.metro_apps_item, null);
        AppUsageInfo appInfo = getAppInfo(position);
        // Ids start at 1: position 0 gets id 1 and position 1 gets id 2, which is how the click
        // handler recognises the first two tiles.
        view.setId(position + 1);
        view.setOnFocusChangeListener(focusListener);
        view.setOnClickListener(clickListener);

        if (view != null && appInfo != null) {
            ViewHolder holder = new ViewHolder();
            holder.iconBackground = (ImageView) view.findViewById(R.id.bg);
            holder.appIcon = (ImageView) view.findViewById(R.id.app_icon);
            holder.topBadge = (ImageView) view.findViewById(R.id.set_top);
            holder.titleText = (TextView) view.findViewById(R.id.app_title);
            holder.appInfo = appInfo;
            
            // The tag is the only way the listeners reach the holder; a view whose entry is null
            // gets no tag and is ignored by them.
            view.setTag(holder);

            if (holder.titleText != null) {
                holder.titleText.setText(appInfo.title);
            }
            if (holder.appIcon != null) {
                holder.appIcon.setImageDrawable(appInfo.icon);
            }
            if (holder.topBadge != null) {
                // A topedTime of zero or below removes the badge from the layout; any positive
                // value shows it.
                if (appInfo.topedTime <= 0) {
                    holder.topBadge.setVisibility(View.GONE);
                } else {
                    holder.topBadge.setVisibility(View.VISIBLE);
                    holder.topBadge.setImageResource(R.drawable.app_top);
                }
            }
            if (holder.iconBackground != null) {
                // The comparison is by reference, so only the objects at index 0 and 1 match;
                // every other tile keeps the layout's default background.
                if (appInfo == getAppInfo(0)) {
                    holder.iconBackground.setImageDrawable(new ColorDrawable(0xFF29A4E7));
                } else if (appInfo == getAppInfo(1)) {
                    holder.iconBackground.setImageDrawable(new ColorDrawable(0xFFE4505F));
                }
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public int getSpan(int position) {
        return 1;
    }

    private AppUsageInfo getAppInfo(int position) {
        return apps.get(position);
    }

    /**
     * Any view field may be null if the layout lacks that id, but appInfo is set to the non-null
     * entry for the tile's position.
     */
    final static class ViewHolder {
        public ImageView iconBackground;
        public ImageView appIcon;
        public ImageView topBadge;
        public TextView titleText;
        public AppUsageInfo appInfo;
    }


}

/*
 * Supplies one-span tiles for a MetroContainer grid, one per UserCenterItem, and attaches the same
 * click and focus listeners to every tile. The constructor copies the caller's list and stores the
 * listeners. getView inflates each position only once and caches it in a SparseArray. On every
 * call it rebinds the title, count badge, icon, poster and status text from the item at that
 * position.
 */
package com.alnolia.tv.user;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnolia.tv.homepage.MetroContainer;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心item
 */
public final class CenterMetroAdapter extends MetroContainer.MetroAdapter {

    /**
     * The adapter's own list, filled by copying the caller's elements, so adding to or removing
     * from the caller's list later does not change it.
     */
    List<UserCenterItem> items;

    private Context context;
    private LayoutInflater inflater;
    private MetroContainer container;
    private View.OnClickListener clickListener;
    private View.OnFocusChangeListener focusListener;

    /**
     * Tiles inflated so far, keyed by position; each position is inflated once and then reused,
     * with its ViewHolder kept as the view's tag.
     */
    private SparseArray<View> viewCache;

    public CenterMetroAdapter(Context context, MetroContainer container, ArrayList<UserCenterItem> items, View.OnClickListener clickListener,
            View.OnFocusChangeListener focusListener) {
        this.context = context;
        if (this.items == null) {
            this.items = new ArrayList<UserCenterItem>();
        }
        this.container = container;
        // Cleared and refilled so it holds exactly the passed items, in the same order.
        this.items.clear();
        this.items.addAll(items);
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.focusListener = focusListener;
        this.viewCache = new SparseArray<View>();
    }

    @Override
    public int getCount() {
        return items == null ? null : items.size();
    }

    @Override
    public int getSpan(int position) {
        // Every tile takes a single span of the container.
        return 1;
    }

    @Override
    public View getView(int position) {
        View v;
        ViewHolder holder;
        if (viewCache.get(position) != null) {
            v = viewCache.get(position);
            holder = (ViewHolder) v.getTag();
        } else {
            holder = new ViewHolder();
            // The new view is cached before binding, so the next call for this position takes the
            // reuse branch and reads the holder from the tag.
            v = inflater.inflate(R.layout.center_metro_item, null);
            viewCache.put(position, v);
        }

        UserCenterItem item = items == null ? null : items.get(position);
        // Each tile's id is position + 3000, so position 2 gets id 3002; this is the id the shared
        // click and focus listeners see.
        v.setId(position + 3000);
        v.setOnClickListener(clickListener);
        v.setOnFocusChangeListener(focusListener);
        if (v != null) {
            // Subviews are looked up again on every bind, cached tiles included, so the holder
            // always refers to the current view's children.
            holder.poster = (ImageView) v.findViewById(R.id.center_poster);
            holder.icon = (ImageView) v.findViewById(R.id.center_icon);
            holder.title = (TextView) v.findViewById(R.id.center_title);
            holder.title.setText(item.title);
            holder.count = (TextView) v.findViewById(R.id.center_count);
            holder.speed = (TextView) v.findViewById(R.id.center_speed);
            holder.maskView = v.findViewById(R.id.maskbg);

            // A null countLabel hides the badge; any other value is shown through String.valueOf.
            if (item.countLabel == null) {
                holder.count.setVisibility(View.GONE);
            } else {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(String.valueOf(item.countLabel));
            }

            holder.icon.setImageResource(item.backgroundResId);
            // 背景
            if (item.poster != null) {
                // With a poster, the mask is set to 0.7 alpha over the image that ImageLoader
                // loads into the poster view; without one, the mask is fully transparent.
                holder.maskView.setAlpha(0.7f);
                ImageLoader.getInstance().displayImage(item.poster, holder.poster);
            } else {
                holder.maskView.setAlpha(0f);
            }
            // 下载速度
            if (item.status != null && !item.status.trim().equals("")) {
                // Status text is shown only when it is non-null and not blank after trimming;
                // otherwise its view is hidden.
                holder.speed.setVisibility(View.VISIBLE);
                holder.speed.setText(item.status);
            } else {
                holder.speed.setVisibility(View.GONE);
            }

            // The holder keeps the bound item and is stored as the tag, which is how a cached
            // tile's holder is found on the next call.
            holder.item = item;
            v.setTag(holder);
        }
        return v;
    }

    /**
     * Per-tile references to the subviews and to the item last bound to the tile.
     */
    static final class ViewHolder {

        public ImageView poster; // 背景图片
        public ImageView icon; // 图标
        public TextView title; // 标题
        public TextView count; // 数量
        public TextView speed; // 下载速度
        public View maskView; // 背景遮罩
        public UserCenterItem item;
    }
}

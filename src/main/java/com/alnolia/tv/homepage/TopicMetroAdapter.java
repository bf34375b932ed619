/*
 * Builds the views for the topic grid from the first movies of an array, plus one extra "more"
 * tile. The constructor keeps up to posterCount movies and appends a made-up Movie with id 8000
 * and layout type 3, so getCount is between 1 and 12. getView inflates a layout chosen by type and
 * sets each view id to position plus one, except the last tile, which gets 8000. For ordinary
 * tiles it also fills a ViewHolder tag and starts loading the poster with Universal Image Loader,
 * while clicks and focus changes go to the listeners the caller passed in.
 */
package com.alnolia.tv.homepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnolia.tv.data.Movie;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题列表数据适配器
 *
 */
public final class TopicMetroAdapter extends MetroContainer.MetroAdapter {
    /**
     * Checked by imageListener so that a MainActivity can be asked to redraw its root when a
     * poster arrives.
     */
    Context context;
    private List<Movie> items = new ArrayList<Movie>();
    private LayoutInflater inflater;
    /**
     * At most 11 posters are shown; fewer movies give fewer posters.
     */
    private final int posterCount = 11;

    private View.OnFocusChangeListener focusListener;
    private View.OnClickListener clickListener;
    
    public TopicMetroAdapter(Context context, Movie[] movies,
            View.OnFocusChangeListener focusListener, View.OnClickListener clickListener) {
        this.context = context;
        
        items = new ArrayList<Movie>();
        
        // For example, 20 movies keep 11 and then 12 tiles with the "more" entry; 4 movies give 5
        // tiles.
        for (int index = 0; index < posterCount && index < movies.length; index++) {
            items.add(movies[index]);
        }
        
        inflater = LayoutInflater.from(context);
        
        this.focusListener = focusListener;
        this.clickListener = clickListener;
        
        // trailing "more topics" entry
        Movie moreItem = new Movie();
        // 8000 is the id TopicFragment looks for on click and uses as its right focus id.
        moreItem.id = 8000;
        moreItem.label = "movie";
        moreItem.layoutType=3;
        items.add(moreItem);
    }

    private int getLayoutType(int position) {
        return getMovie(position).layoutType;
    }

    @Override
    public View getView(int position) {
        int type = getLayoutType(position);
        
        int layoutId = 0;
        // Type 0 uses the landscape tile layout and type 3 the topic layout; the "more" entry is
        // type 3.
        switch (type) {
        case 0:
            layoutId = R.layout.metro_item_landscape;
            break;
        case 3:
            layoutId = R.layout.metro_topic;
            break;
        default:
            break;
        }
        
        View itemView = inflater.inflate(layoutId, null);
        
        Movie item = getMovie(position);
        
        final View view = itemView;

        // Ids start at 1, so position 0 becomes id 1; the last position is skipped here because it
        // is the "more" tile, which gets 8000 below.
        if (position != (items.size() - 1)) {
            view.setId(position + 1);
        }
        
        view.setOnFocusChangeListener(focusListener);
        view.setOnClickListener(clickListener);
        
        if (view != null) {
            // 更多专题
            if (item.id == 8000) {
                view.setId(8000);
            } else {
                final ViewHolder holder = new ViewHolder();
                holder.poster = (ImageView) view.findViewById(R.id.poster);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.title.setText(item.title);
                holder.movie = item;
                
                view.setTag(holder);
                
                // Only layouts that contain a poster view start an image load.
                if (holder.poster != null) {
                    ImageLoader.getInstance().displayImage(
                            item.getPosterUrl(), 
                            holder.poster,
                            imageListener);
                }
            }
        }

        return view;
    }

    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        
        @Override
        public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
            
        }
        
        @Override
        public void onLoadingCancelled(String imageUri, View loadedView) {
            
        }
        
        @Override
        public void onLoadingStarted(String imageUri, View loadedView) {
            
        }
        
        @Override
        public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
            // Redraws the root after a poster has loaded so the new bitmap shows on screen.
            if (context instanceof MainActivity) {
                ((MainActivity)context).invalidateRoot();
            }
        }
    };
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getSpan(int position) {
        int type = getLayoutType(position);
        
        // Every type spans one cell.
        int span = 1;
        switch (type) {
        default:
            break;
        }

        return span;
    }

    private Movie getMovie(int position) {
        return items.get(position);
    }

    final static class ViewHolder {
        public ImageView poster;
        public TextView title;
        
        public Movie movie;
    }
}

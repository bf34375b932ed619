/*
 * Backs a grid with an array of Movie objects. setMovies swaps the array and notifies the grid,
 * and getView binds each cell's title and poster through a ViewHolder kept in the view's tag.
 * MoreTopicListFragment's selection code reads that tag to reframe a cell and mark its title.
 */
package com.alnolia.tv.topic;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnolia.tv.data.Movie;
import com.cyvolio.kankan.tv.R;

public final class MovieGridAdapter extends BaseAdapter {
	private Movie[] movies;
	private Activity context;
	private GridView gridView;

	@Override
	public final Object getItem(int position) {
		return getMovie(position);
	}

	public MovieGridAdapter(GridView gridView, Activity context) {
		this.context = context;
		this.gridView = gridView;
	}

	@Override
	public final int getCount() {
		// An unset array counts as empty, so the grid draws nothing until setMovies is called.
		return movies == null ? 0 : movies.length;
	}

	/**
	 * Out-of-range or unset positions return null instead of throwing.
	 */
	public final Movie getMovie(int position) {
		return (position >= 0 && position < getCount() && null != movies) ? movies[position]
				: null;
	}

	@Override
	public final long getItemId(int position) {
		// Ids are just positions, so they do not follow a movie across setMovies.
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup group) {
		ViewHolder holder = null;
		// Only newly inflated cells look up their child views; recycled cells reuse the holder
		// from the tag.
		if (null == view) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.topic_item_land, null);
			holder.title = (TextView) view.findViewById(R.id.movie_title);
			holder.poster = (ImageView) view.findViewById(R.id.movie_poster);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final Movie movie = movies[position];
		ImageLoader.getInstance().displayImage(movie.poster, holder.poster);
		holder.title.setText(movie.title);
		return view;
	}

	public final void setMovies(Movie[] movies) {
		this.movies = movies;
		this.notifyDataSetChanged();
	}
	
	final class ViewHolder {
		TextView title;
		ImageView poster;
	}
}

/*
 * Binds a channel's movie list to grid cells, using a short-video layout or a normal one per item.
 * Each movie gets a poster, an HTML title, an optional label, a score and a resolution badge.
 * addMovies appends movies and notifies the view, and clicks go to the listener set with
 * setOnItemClickListener.
 */
package com.alnolia.tv.homepage;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnolia.data.MovieType;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.Movie;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道影片列表
 */
public class MovieAdapter extends BaseAdapter {

	private Logger logger = Logger.getLogger(MovieAdapter.class.getSimpleName());

	private Context context;
	private LayoutInflater inflater;
	private String listTitle;
	private AdapterView.OnItemClickListener itemClickListener;
	private List<Movie> movies;

	/**
	 * A non-null list is kept as given, not copied, so the adapter and the caller share it; null
	 * starts an empty list.
	 */
	public MovieAdapter(Context context, ArrayList<Movie> movies) {
		this.context = context;
		inflater = LayoutInflater.from(context);

		if (movies != null) {
			this.movies = movies;
		} else {
			this.movies = new ArrayList<Movie>();
		}
	}

	/**
	 * A null list is ignored entirely, its title included; otherwise the movies are appended after
	 * those already held.
	 */
	public final void addMovies(List<Movie> movies, String listTitle) {
		if (movies != null) {
			this.listTitle = listTitle;
			this.movies.addAll(movies);
			notifyDataSetChanged();
		}
	}

	/**
	 * Only empties the list; the view catches up at the next notifyDataSetChanged, such as the one
	 * in addMovies.
	 */
	public final void clearMovies() {
		if (movies.size() > 0) {
			movies.clear();
		}
	}

	public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public int getCount() {
		return movies.size();
	}

	/**
	 * Returns null for any index outside the list instead of throwing.
	 */
	public final Movie getMovie(int index) {
		return (movies != null && index >= 0 && index < movies.size()) ? movies.get(index) : null;
	}

	@Override
	public Object getItem(int position) {
		return getMovie(position);
	}

	/**
	 * Uses the movie's id when there is a movie, otherwise the position itself.
	 */
	@Override
	public long getItemId(int position) {
		Movie movie = null;
		if (position < movies.size()) {
			movie = movies.get(position);
		}
		return movie == null ? position : movie.id;
	}

	/**
	 * Two view types, so recycled views never cross between the short-video layout (type 1) and
	 * the normal layout (type 0).
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Movie movie = getMovie(position);
		return (movie != null && MovieType.isShortVideo(movie.type)) ? 1 : 0;
	}

	/**
	 * 根据ViewHolder及策略模式，将数据层上的数据和视图层的UI显示组合在一起
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Movie movie = getMovie(position);

		// The short or normal layout is picked only when inflating. A recycled view comes from the
		// same view type, so it already has this layout.
		if (convertView == null) {
			boolean isShortVideo = false;
			if (movie != null) {
				int type = movie.type;
				isShortVideo = MovieType.isShortVideo(type);
			}

			if (isShortVideo) {
				convertView = inflater.inflate(R.layout.channel_movie_list_item_short, null);
			} else {
				convertView = inflater.inflate(R.layout.channel_movie_list_item, null);
			}

			holder = new ViewHolder();
			holder.posterView = (ImageView) convertView.findViewById(R.id.iv_movie_pic);
			holder.bitrateView = (ImageView) convertView.findViewById(R.id.bitrate);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_movie_title);
			holder.updateInfoView = (TextView) convertView.findViewById(R.id.tv_update_info);
			holder.scoreView = (TextView) convertView.findViewById(R.id.tv_score);
			holder.selectableView = convertView.findViewById(R.id.container);
			convertView.setTag(holder);
		} else {
			Object tag = convertView.getTag();
			if (tag != null && tag instanceof ViewHolder) {
				holder = (ViewHolder) tag;
			}
		}

		if (movie != null) {
			try {
				// Poster errors are only logged, so a bad URL does not stop the rest of the cell
				// from binding.
				ImageLoader.getInstance().displayImage(movie.getPosterUrl(), holder.posterView);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}

			String title = movie.title == null ? "" : movie.title;
			// Titles may carry HTML markup, which is shown as styled text.
			Spanned spanned = Html.fromHtml(title);
			holder.titleView.setText(spanned);

			String label = movie.label;
			// The label view is hidden when the label is empty, so a recycled cell never keeps an
			// earlier movie's label.
			if (!TextUtils.isEmpty(label)) {
				holder.updateInfoView.setText(label);
				holder.updateInfoView.setVisibility(View.VISIBLE);
			} else {
				holder.updateInfoView.setVisibility(View.GONE);
			}

			// Splits the score at the dot into two text sizes. For 8.5, span 0..1 holds "8" at the
			// normal size and span 1..3 holds ".5" at the small size. A score of 0.0 shows
			// nothing, which also clears text left in a recycled cell.
			String score = String.valueOf(movie.score);
			if (!TextUtils.isEmpty(score)) {
				if (!score.equals("0.0")) {
					SpannableString sp = new SpannableString(score);
					sp.setSpan(
							new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(
									R.dimen.video_gridview_item_score_text_size)),
							0,
							score.indexOf("."),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					sp.setSpan(
							new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(
									R.dimen.video_gridview_item_score_text_size_small)),
							score.indexOf("."),
							score.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.scoreView.setText(sp);
				} else {
					holder.scoreView.setText("");
				}
			}

			// Only 720P and 1080P, in any letter case, get a badge; any other or missing bitrate
			// hides it.
			if (movie.bitrate != null && !movie.bitrate.equals("")) {
				if (movie.bitrate.equalsIgnoreCase("720P")) {
					holder.bitrateView.setVisibility(View.VISIBLE);
					holder.bitrateView.setImageResource(R.drawable.detail_profile_720p);
				} else if (movie.bitrate.equalsIgnoreCase("1080P")) {
					holder.bitrateView.setVisibility(View.VISIBLE);
					holder.bitrateView.setImageResource(R.drawable.detail_profile_1080p);
				} else {
					holder.bitrateView.setVisibility(View.GONE);
				}
			} else {
				holder.bitrateView.setVisibility(View.GONE);
			}
		}

		if (itemClickListener != null) {
			// A new listener is set on every bind, so a recycled view reports its current
			// position. The parent and view arguments are passed as null.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(null, null, position, getItemId(position));
				}
			});
		}

		return convertView;
	}

	/**
	 * Holds the cell's child views so binding skips findViewById after inflation.
	 */
	final class ViewHolder {
		ImageView bitrateView;
		TextView titleView;
		TextView scoreView;
		TextView updateInfoView;
		ImageView posterView;
		View selectableView;
	}
}

/*
 * Supplies a grid with movie rows, each showing a title, a poster, an optional update line and a
 * 720P or 1080P badge. The adapter owns one list. replaceMovies and clearMovies edit that list in
 * place and then call notifyDataSetChanged so the grid redraws. getView fills recycled rows
 * through a ViewHolder kept in each row view's tag.
 */
package com.alnolia.tv.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnolia.tv.data.Movie;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public final class MovieAdapter extends BaseAdapter
{
  /**
   * Rows shown by the grid. The constructor keeps the caller's list itself rather than a copy, and
   * a null argument gets a fresh empty list, so this field is never null.
   */
  private List<Movie> movies;
  private LayoutInflater inflater;

  public final Object getItem(int position)
  {
    return getMovie(position);
  }

  public MovieAdapter(Context context, ArrayList<Movie> initialMovies)
  {
    this.inflater = LayoutInflater.from(context);
    if (initialMovies != null)
      this.movies = initialMovies;
    else
      this.movies = new ArrayList();
  }

  /**
   * Clears the adapter's own list and then copies newMovies into it. The argument must therefore
   * not be that same list, or it would be emptied before the copy. A null argument leaves the rows
   * unchanged.
   */
  public final void replaceMovies(List<Movie> newMovies)
  {
    if (newMovies != null)
    {
      this.movies.clear();
      this.movies.addAll(newMovies);
      notifyDataSetChanged();
    }
  }

  /**
   * This calls notifyDataSetChanged after clearing, so the grid drops the old rows at once.
   */
  public final void clearMovies()
  {
    if (this.movies.size() > 0)
    {
      this.movies.clear();
      notifyDataSetChanged();
    }
  }

  public final int getCount()
  {
    return this.movies.size();
  }

  /**
   * Bounds-checked lookup: any position outside 0..size-1 gives null instead of throwing.
   */
  public final Movie getMovie(int position)
  {
    if ((position >= 0) && (position < this.movies.size()))
      return ((Movie)this.movies.get(position));
    return null;
  }

  /**
   * Uses the movie's id as the row id, and falls back to the position when the slot holds null.
   */
  public final long getItemId(int position)
  {
    Movie movie = null;
    if (position < this.movies.size())
      movie = (Movie)this.movies.get(position);
    if (movie != null)
      return movie.id;
    return position;
  }

  public final View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder = null;
    // Only a freshly inflated row looks up its child views. A recycled row reuses the holder
    // stored in its tag, so findViewById runs once per row view.
    if (convertView == null)
    {
      convertView = this.inflater.inflate(R.layout.search_result_item, null);
      holder = new ViewHolder();
      holder.title = ((TextView)convertView.findViewById(R.id.movie_title));
      holder.poster = ((ImageView)convertView.findViewById(R.id.movie_poster));
      holder.update = ((TextView)convertView.findViewById(R.id.movie_update));
      holder.profile = ((ImageView)convertView.findViewById(R.id.movie_profile));
      holder.titleLayout = ((RelativeLayout)convertView.findViewById(R.id.title_rl));
      convertView.setTag(holder);
    }
    else
    {
      Object tag = convertView.getTag();
      if ((tag != null) && (tag instanceof ViewHolder))
        holder = (ViewHolder)tag;
    }
    Movie movie = (Movie)this.movies.get(position);
    if (movie != null)
    {
      holder.title.setText(movie.title);
      // A null or whitespace-only versionInfo hides both the update text and its containing layout
      // with GONE, so the title area collapses.
      if ((movie.versionInfo != null) && (!movie.versionInfo.trim().equals("")))
      {
        holder.titleLayout.setVisibility(View.VISIBLE);
        holder.update.setVisibility(View.VISIBLE);
        holder.update.setText(movie.versionInfo);
      }
      else
      {
        holder.titleLayout.setVisibility(View.GONE);
        holder.update.setVisibility(View.GONE);
      }
      // Only "720P" and "1080P" get a badge. Any other value, or null, uses INVISIBLE so the
      // badge keeps its space and rows stay aligned.
      if (movie.bitrate != null)
      {
        if (movie.bitrate.equals("720P"))
        {
          holder.profile.setVisibility(View.VISIBLE);
          holder.profile.setImageResource(R.drawable.detail_profile_720p);
        }
        else if (movie.bitrate.equals("1080P"))
        {
          holder.profile.setVisibility(View.VISIBLE);
          holder.profile.setImageResource(R.drawable.detail_profile_1080p);
        }
        else
        {
          holder.profile.setVisibility(View.INVISIBLE);
        }
      }
      else
      {
        holder.profile.setVisibility(View.INVISIBLE);
      }
      // Poster loading is handed to the shared image loader singleton, which sets the image on
      // this row's ImageView.
      ImageLoader.getInstance().displayImage(movie.getPosterUrl(), holder.poster);
    }
    return convertView;
  }

  final class ViewHolder
  {
    TextView title;
    TextView update;
    ImageView poster;
    ImageView profile;
    RelativeLayout titleLayout;

    ViewHolder()
    {
    }
  }
}

/*
 * Shows a grid of topics taken from DataProxy and opens TopicActivity for the clicked one. onStart
 * runs a FavoriteLoadTask that reads the topic page off the main thread, loading it first if it is
 * not cached, and hands the result to MovieGridAdapter. The task uses the views bound in
 * onActivityCreated, which the lifecycle runs before onStart. The host activity forwards D-pad
 * keys to handleKey, which moves the selection by one cell or one row. The selection listener then
 * enlarges and frames the selected cell.
 */
package com.alnolia.tv.topic;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.search.SearchActivity;
import com.alnolia.tv.user.DpadKeyListener;
import com.alnolia.tv.user.FavoriteActivity;
import com.alnolia.tv.user.HistoryActivity;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

public class MoreTopicListFragment extends BaseFragment implements DpadKeyListener {

	private Activity activity; 
	private GridView gridView;
	private TextView emptyView;
	private ProgressBar loadingView;
	private MovieGridAdapter adapter;
	
	private DataProxy dataProxy ;
	
	private FavoriteLoadTask loadTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The stored activity is the context later given to MovieGridAdapter for inflating cells.
		this.activity = activity;
		dataProxy=DataProxy.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_more_topic, container, false);
		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((MoreTopicListActivity) getActivity()).setKeyHandler(this);
        gridView = (GridView) getView().findViewById(R.id.grid_favorite);
        adapter = new MovieGridAdapter(gridView, activity);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemSelectedListener(itemSelectedListener);
        emptyView = (TextView) getView().findViewById(R.id.no_favorite);
        loadingView = (ProgressBar) getView().findViewById(R.id.favorite_loading);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The page is reloaded on every onStart, for example after returning from a topic, and a
		// task still running is cancelled so that it no longer updates the views.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new FavoriteLoadTask();
		loadTask.execute();
	}

	@Override
	public final void addMenuItems(KankanActivity.OptionsMenu menu) {
		Resources res = getResources();
		// The ids 76, 77 and 78 are the values onMenuAction switches on, so changing one means
		// changing the matching case.
		menu.addItem(new KankanActivity.MenuItem(76, res
				.getDrawable(R.drawable.menu_search),
				res.getString(R.string.search_title)));
		menu.addItem(new KankanActivity.MenuItem(77,
				res.getDrawable(R.drawable.menu_favourite),
				res.getString(R.string.favorite)));
		menu.addItem(new KankanActivity.MenuItem(78,
				res.getDrawable(R.drawable.menu_history),
				res.getString(R.string.history_play)));
	}

	@Override
	public final void onMenuAction(int itemId) {
		switch (itemId) {
		case 76:
			launchActivity(SearchActivity.class, null);
			break;
		case 77:
			launchActivity(FavoriteActivity.class, null);
			break;
		case 78:
			launchActivity(HistoryActivity.class, null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs on the background thread. It tries the cached page first and only on null asks
	 * DataProxy to load it, then reads it again. Any exception shows the get_data_failed toast and
	 * returns null; the method can also return null if loading stored nothing.
	 */
	private Movie[] loadMovies() {
		Movie[] result = null;
		try {
			result = dataProxy.getTopicPage();
			if(result == null) {
				dataProxy.loadTopicPage();
				result = dataProxy.getTopicPage();
			}
		} catch (Exception ex) {
			showToast(R.string.get_data_failed, Toast.LENGTH_LONG);
		}
		return result;
	}
	
	/**
	 * Fetches the page through loadMovies and fills the adapter, showing the progress bar before
	 * the work and hiding it after.
	 */
	final class FavoriteLoadTask extends AsyncTask<Void, Integer, Movie[]> {
		@Override
		protected Movie[] doInBackground(Void... params) {
			return loadMovies();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Movie[] result) {
			if (!this.isCancelled()) {
				// A null or empty result leaves the adapter's previous movies in place, but the
				// spinner is still hidden.
				if (null != result && result.length > 0) {
					adapter.setMovies(result);
				}
				loadingView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Passes the clicked movie's id and type as the "id" and "type" extras, the same keys
	 * TopicActivity builds from a URI when extras are missing.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// getMovie returns null for an out-of-range position, so such clicks do nothing.
			Movie movie = adapter.getMovie(position);
			if (movie != null) {
				Bundle b = new Bundle();
	            b.putInt("id", movie.id);
				b.putInt("type", movie.type);
				final Intent intent2topic = new Intent(getActivity(), TopicActivity.class);
				intent2topic.putExtras(b);
				startActivity(intent2topic);
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener itemSelectedListener = new SimpleItemSelectedListener() {
		// Remembers the cell last enlarged, so the next selection can shrink it back and swap its
		// frame to the unfocused one.
		private View lastSelected;
		
		@Override
		public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			super.onItemSelected(parent, view, position, id);
			// Reselecting the same view skips the shrink, so that view simply stays enlarged.
			if (lastSelected != null && lastSelected != view) {
				MovieGridAdapter.ViewHolder vh = (MovieGridAdapter.ViewHolder)lastSelected.getTag();
				vh.poster.setBackgroundResource(R.drawable.video_item_image_frame_unfocus);
				lastSelected.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100)
				.start();
				setItemSelected(lastSelected, false);
			}
			// A null view only ends the previous selection and enlarges nothing.
			if (view == null) {
				return;
			}
			if(gridView != null) {
				int lastVisiblePos = gridView.getLastVisiblePosition();
				int numColumns = gridView.getNumColumns();
				int itemCount = gridView.getCount();
				// When the selection is within one row of the last visible position, the grid
				// scrolls one item further so the next row comes into view. With 4 columns and a
				// last visible position of 11, selecting 8 gives 11 - 8 = 3 < 4 and scrolls toward
				// 12.
				if(lastVisiblePos - position < numColumns && lastVisiblePos < itemCount){
					gridView.smoothScrollToPosition(lastVisiblePos +1);
				}
				// The pivot sets which edge stays fixed while the cell grows by 10%, so cells on
				// the edges grow inward. In the top row, position 0 pivots on its top-left corner
				// and the other top-row cells pivot on their top centre.
				if(position < numColumns && position%numColumns == 0){//左上角
					view.setPivotX(0f);
					view.setPivotY(0f);
				} else if(position < numColumns){//上边个位
					view.setPivotX(view.getWidth()/2);
					view.setPivotY(0);
				} else if(position%numColumns == 0 && position >= itemCount-(itemCount%numColumns==0?numColumns:itemCount%numColumns)){//左下角
					view.setPivotX(0);
					view.setPivotY(view.getHeight());
				} else if(position%numColumns == 0){//左边个位
					view.setPivotX(0);
					view.setPivotY(view.getHeight()/2);
				} else if(position > itemCount-(itemCount%numColumns != 0?itemCount%numColumns:numColumns)){//底部
					view.setPivotX(view.getWidth()/2);
					view.setPivotY(view.getHeight());
				} else {
					view.setPivotX(view.getWidth()/2);
					view.setPivotY(view.getHeight()/2);
				}
				MovieGridAdapter.ViewHolder vh = (MovieGridAdapter.ViewHolder)view.getTag();
				vh.poster.setBackgroundResource(R.drawable.video_item_image_frame_focus);
				view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
				lastSelected = view;
				setItemSelected(lastSelected,true);
			}
		}

		@Override
		public final void onNothingSelected(AdapterView<?> parent) {
			
		}
		
		// Toggles the title's selected state only when the tag really is a
		// MovieGridAdapter.ViewHolder.
		private void setItemSelected(View view, boolean isSelected) {
			Object tag = view.getTag();
			if (null != tag && tag instanceof MovieGridAdapter.ViewHolder) {
				((MovieGridAdapter.ViewHolder) tag).title.setSelected(isSelected);
			}
		}
	};
	
	/**
	 * Right and left move by one within the item count, and up and down move by getNumColumns.
	 * With 4 columns at position 5, down selects 9 only if there are more than 9 items. A position
	 * of -1, meaning nothing is selected, moves nowhere.
	 */
	@Override
	public final void handleKey(int keyCode) {
		int columns = gridView.getNumColumns();
		int currentPosition = gridView.getSelectedItemPosition();
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (currentPosition >= 0 && currentPosition +1 < gridView.getCount()) {
				gridView.setSelection(currentPosition + 1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (currentPosition > 0) {
				gridView.setSelection(currentPosition - 1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (currentPosition >= columns) {
				gridView.setSelection(currentPosition - columns);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (currentPosition >= 0 && currentPosition + columns < gridView.getCount()) {
				gridView.setSelection(currentPosition + columns);
			}
		}
	}
}

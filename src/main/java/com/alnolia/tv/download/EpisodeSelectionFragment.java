/*
 * Shows one page of episode buttons, from startEpisode to endEpisode inclusive, and reports focus
 * and clicks on them to an EpisodeClickListener. The range, selected position, episode list and
 * checked episodes come from the arguments, or from the saved state that onSaveInstanceState
 * writes under the same keys. onCreate indexes the episodes by their index into a sparse array,
 * which the adapter uses to find each cell's episode by startEpisode plus position. A button looks
 * selected when its episode is downloaded or already checked.
 */
package com.alnolia.tv.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.util.EpisodeUtil;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;

public class EpisodeSelectionFragment extends Fragment implements
		AdapterView.OnItemClickListener ,AdapterView.OnItemSelectedListener{
	private int selectedPos;
	private int startEpisode;
	private int endEpisode;

	private SparseArray<Episode> episodeMap;
	private GridView gridView;
	


	/**
	 * Must be set before any cell gains focus or is clicked, since both handlers call the listener
	 * without a null check.
	 */
	public final void setEpisodeClickListener(EpisodeClickListener episodeClickListener) {
		this.episodeClickListener = episodeClickListener;
	}


	private EpisodeClickListener episodeClickListener;


	public EpisodeSelectionFragment() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putInt("start", startEpisode);
		outState.putInt("end", endEpisode);
		outState.putInt("key_select_pos", selectedPos);
		outState.putSerializable("episodelist", episodeList);
		outState.putSerializable("checked_infos", checkedEpisodes);
		super.onSaveInstanceState(outState);

	}
	
	private boolean isProfile;
	private ArrayList<Episode> checkedEpisodes=new ArrayList<Episode>();
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Saved state wins over arguments so a recreated page keeps its range and checks; one of
		// the two must be present, as the values are read from it without a null check.
		Bundle args = savedInstanceState;
		if (args == null) {
			args = getArguments();
		}
		startEpisode = args.getInt("start");
		endEpisode = args.getInt("end");
		selectedPos = args.getInt("key_select_pos");
		isProfile=args.getBoolean("bool_profile",false);
		checkedEpisodes=(ArrayList<Episode>)args.getSerializable("checked_infos");
		isProfile=true;

		episodeList = (EpisodeList) args.getSerializable("episodelist");

		episodeMap = new SparseArray<Episode>();

		if (episodeList != null) {
			episodes = episodeList.episodes;
			
			if (episodes != null) {
				
				for (int i = 0, size = episodes.length; i < size; ++i) {
					episodeMap.put(episodes[i].index, episodes[i]);

				}
				
			}
			
		}

	}

	private EpisodeList episodeList;
	private Episode[] episodes;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * @return 是否选中了屏幕中的剧集
	 */
	private boolean isSelectedInRange() {
		// Both ends are inclusive, matching getCount.
		return selectedPos >= startEpisode && selectedPos <= endEpisode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.detail_episodes_selection_fragment, null);
		gridView = (GridView) view.findViewById(R.id.num_gridview);
		gridView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Focus on the grid is handed to the selected cell, whose child index is its
					// offset from startEpisode.
					if (isSelectedInRange()) {
						View childAt = gridView.getChildAt(selectedPos
										- startEpisode);
						if (childAt != null) {
							childAt.requestFocus();
						} else {
							// The pager can give the grid focus while it measures, before the grid has
							// laid out its cells; the cell is asked once they are laid out.
							gridView.post(new Runnable() {

								@Override
								public void run() {
									View cell = gridView.getChildAt(selectedPos - startEpisode);
									if (cell != null && gridView.isFocused()) {
										cell.requestFocus();
									}
								}
							});
						}
					}
				}
				
			}
		});
		if(!isProfile){
			gridView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// DPAD_DOWN is passed to downKeyListener without consuming the key, so the
					// grid still handles it.
					if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
						downKeyListener.onDownKey();
					}
					return false;
				}
			
		});
		}
		gridView.setAdapter(new EpisodeAdapter());
		if (isSelectedInRange()) {
			
			// With startEpisode 20 and selectedPos 23 this selects grid position 3.
			gridView.setSelection(selectedPos-startEpisode);
		}

		return view;
	}

	public interface  EpisodeClickListener{
	  void onEpisodeClick(Button v,int episodeIndex,boolean isClick);
	}
	@Override
	public void onResume() {

		super.onResume();
		
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	private final class EpisodeAdapter extends BaseAdapter {
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// With startEpisode 20 and position 3 this looks up the episode with index 23, whose
			// button shows "24" because labels are one-based.
			Episode mContent = episodeMap.get(position + startEpisode);
			convertView = getActivity().getLayoutInflater().inflate(
					R.layout.download_selection_episode_item, null);

			Button b = (Button) convertView
					.findViewById(R.id.detail_tv_episode_selection_item);
			b.setText(String.valueOf(mContent.index + 1));
			if(!isProfile){
			b.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
						downKeyListener.onDownKey();
					}

					return false ;
				}

				
			});
			}
			// 设置状态
			if (selectedPos == mContent.index) {
				
				b.setSelected(true);

				if (gridView.isFocused() && b.isShown()) {
					b.requestFocus();
				}
			
			} else {
				
				b.setSelected(false);
			}
			
			// This replaces the selected flag set just above, so the final look depends only on
			// download or check status, while the focus request above still applies.
			if(EpisodeUtil.isDownloaded(mContent, 0)||checkedEpisodes.contains(mContent)){
				b.setSelected(true);
			}else{
				b.setSelected(false);
			}
			

			b.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						System.out.println("onFocusChange" + position);
						
					// Focus reports the absolute episode number with isClick false; a click
					// reports the same number with true.
					episodeClickListener.onEpisodeClick((Button) v,startEpisode+position,false);
					}

				}

			});
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					episodeClickListener.onEpisodeClick((Button) v,startEpisode+position,true);

				}

			});
			return convertView;
		}

		

		@Override
		public int getCount() {

			// The range is inclusive, so start 0 and end 19 give 20 cells.
			return endEpisode - startEpisode + 1;
		}

		@Override
		public Object getItem(int position) {

			if (episodeMap != null && episodeMap.size() > 0) {
				return episodeMap.get(startEpisode + position);

			}

			return null;
		}

		@Override
		public long getItemId(int position) {

			// Ids are absolute episode numbers rather than page-relative positions.
			return startEpisode + position;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}

	
	
	
	public interface OnDownKeyListener{
		void onDownKey();
	}
	
	private OnDownKeyListener downKeyListener;


	public final void setDownKeyListener(OnDownKeyListener downKeyListener) {
		this.downKeyListener = downKeyListener;
	}
}

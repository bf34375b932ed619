/*
 * Lets the user delete stored user channels from a grid. A background task reads every record from
 * UgcChannelRecordDao into a list that the grid adapter shares, and clicking an item removes it
 * from that list and from the store. The selected position is tracked so that only that row shows
 * its delete mark. Any deletion makes the result RESULT_OK, either on back press or when the last
 * item is removed and the screen closes itself.
 */
package com.alnolia.tv.channel;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.data.local.UgcChannelRecord;
import com.alnolia.data.local.UgcChannelRecordDao;
import com.alnolia.tv.data.ChannelType;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class UserChannelManagerActivity extends Activity implements AdapterView.OnItemClickListener{
	private ProgressBar progressBar;
	private View emptyView;
	private GridView channelGrid;
	private ManageAdapter adapter;
	private ArrayList<UgcChannelRecord> records;
	private UgcChannelRecordDao dao;
	private ChannelLoadTask loadTask;
	private int selectedIndex=0;
	private boolean modified=false;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) view.getLayoutParams();
		// Stretches the window to fill the screen whatever size its layout asked for.
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindowManager().updateViewLayout(view, wlp);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userchannel_manage);
		records=new ArrayList<UgcChannelRecord>();
		dao=new UgcChannelRecordDao(this);
		progressBar=(ProgressBar) findViewById(R.id.progressBar1);
		emptyView=findViewById(R.id.empty_view);
		emptyView.setVisibility(View.GONE);
		channelGrid=(GridView) findViewById(R.id.ugc_channel_grid);
		channelGrid.setOnItemClickListener(this);
		channelGrid.setOnItemSelectedListener(selectionListener);
		adapter=new ManageAdapter(this,records);
		channelGrid.setAdapter(adapter);
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// The default serial executor runs the load; records is filled on the worker, and the
		// adapter is notified only in onPostExecute.
		loadTask=new ChannelLoadTask();
		loadTask.execute();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
		// Only a deletion sets modified, so backing out without changes returns the default result
		// and the home screen does not reload.
		if (modified) {
			
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}
	
	private SimpleItemSelectedListener selectionListener = new SimpleItemSelectedListener() {
		@Override
		public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			super.onItemSelected(parent, view, position, id);
			// The grid is redrawn on every selection change so getView moves the delete mark to
			// the new position.
			selectedIndex = position;
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public final void onNothingSelected(AdapterView<?> parent) {
			super.onNothingSelected(parent);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes records directly because the adapter shows them in the same order;
		// deleteByUrl is given the removed record's URL.
		UgcChannelRecord record=records.remove(position);
		dao.deleteByUrl(record.url);
		adapter.notifyDataSetChanged();
		modified=true;
		// Removing the last item shows the empty view, reports RESULT_OK and closes at once.
		if (records.size()<=0) {
			emptyView.setVisibility(View.VISIBLE);
			setResult(RESULT_OK);
			finish();
		}
	}
	
	final class ManageAdapter extends BaseAdapter {
		private Activity activity;
		private LayoutInflater inflater;
		/**
		 * This is the activity's own list, so changes made there appear after
		 * notifyDataSetChanged.
		 */
		private ArrayList<UgcChannelRecord> records;
		
		public ManageAdapter(Activity activity,ArrayList<UgcChannelRecord> records) {
			this.activity = activity;
			this.inflater = activity.getLayoutInflater();
			this.records=records;
		}
		
		private boolean isRecordsEmpty() {
			return records == null || records.size() <= 0;
		}
		@Override
		public final int getCount() {
			return isRecordsEmpty() ? 0 : records.size();
		}

		@Override
		public final Object getItem(int position) {
			return isRecordsEmpty() ? null :records.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused, so no row state
			// carries over.
			convertView=inflater.inflate(R.layout.ugcchannel_manage_item, null);
			UgcChannelRecord model = records.get(position);
			TextView tv_channel_title=(TextView) convertView.findViewById(R.id.home_channel_item_tv_title);
			TextView tv_channel_filter=(TextView) convertView.findViewById(R.id.home_channel_item_tv_filtergroup);
			tv_channel_title.setText(ChannelType.getName(model.channel_type));
			tv_channel_filter.setText(model.filter_group);
			// selectedIndex starts at 0, so the first row shows the delete mark before any
			// selection event.
			if (selectedIndex==position) {
				View iv_delete=convertView.findViewById(R.id.ugc_manage_item_iv_delete);
				iv_delete.setVisibility(View.VISIBLE);
			}else {
				View iv_delete=convertView.findViewById(R.id.ugc_manage_item_iv_delete);
				iv_delete.setVisibility(View.GONE);
			}
			
			return convertView;
		}

	}
	
	final class ChannelLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// True only when the store returned at least one record; false leads onPostExecute to
			// show the empty view.
			Boolean result=false;
			List<UgcChannelRecord> ransult_records=dao.findAll();
			if (ransult_records!=null && ransult_records.size()>0) {
				result=true;
				records.addAll(ransult_records);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			if ((Boolean)result) {
				adapter.notifyDataSetChanged();
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
}

/*
 * Plays a video in a VideoView and keeps a resume position for it. On pause it saves position and
 * duration either to the online play record, which it then reports through RecordSyncManager, or
 * to a local file record. If a media key is set it also queues a view-time report. On prepare it
 * reads the same kind of record back and seeks 5 seconds before the saved position. A background
 * task can turn a path containing a gcid into a CDN url, and a broadcast receiver pauses playback
 * when its state extra is 0.
 */
package com.alnolia.tv.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.alnolia.data.MovieType;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.log.Logger;
import com.alnolia.tv.data.URLLoader;
import com.alnolia.tv.data.onlinerecord.OnlineRecordResponse;
import com.alnolia.tv.record.sync.RecordConstants;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.alnolia.tv.stat.ReportSender;
import com.alnolia.tv.stat.VideoViewReport;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MP4PlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private static final Logger LOG = Logger.getLogger(MP4PlayerActivity.class);

	private VideoView videoView;
	private View loadingView;
	private PlaySource playSource;
	/**
	 * Set in onPause and consumed, then cleared, in onResume.
	 */
	private boolean wasPlaying;
	private int sourceType;
	/**
	 * Set by onCompletion so the onPause that follows finish() saves the full duration as the
	 * position.
	 */
	private boolean completed = false;
	/**
	 * Uptime at resume; onPause subtracts it to get the time spent playing.
	 */
	private long playStartTime = 0;
	/**
	 * An empty key disables the view-time report in onPause.
	 */
	private String mediaKey = "";
	private P2sQueryTask p2sTask;

	private RecordSyncManager.Callback recordCallback = new RecordSyncManager.Callback() {
		@Override
		public void onResult(RecordConstants.RequestType type, OnlineRecordResponse response) {
		}
	};

	/**
	 * Runs the lookup off the UI thread; the url is applied in onPostExecute on the UI thread.
	 */
	private final class P2sQueryTask extends AsyncTask<String, Integer, String> {
		MP4PlayerActivity owner;

		@Override
		protected String doInBackground(String... param) {
			String path = param[0];
			String url = null;

			// gcid is the 40 hex digits following the pubnet host and a number
			String gcid = null;
			Pattern p = Pattern.compile("pubnet[^\\/]+\\/\\d+\\/([0-9a-fA-F]{40})");
			// find() searches anywhere in the path, so the first matching segment wins.
			Matcher m = p.matcher(path);
			if (m.find()) {
				gcid = m.group(1);
			}

			LOG.debug("start query p2s info. gcid={}", gcid);
			String check_url = "http://mp4.cdnlookup.example/getCdnresource_flv?gcid=" + gcid;
			URLLoader ul = new URLLoader();
			// A failed load leaves data null, so url stays null and onPostExecute shows the error
			// toast and finishes.
			String data = ul.load(check_url);
			LOG.debug("data={}", data);
			if (data != null) {
				url = parseP2sUrl(data);
			}
			return url;
		}

		@Override
		protected void onPostExecute(String url) {
			// Cancellation from onDestroy stops the result from touching a destroyed activity.
			if (!isCancelled()) {
				if (url != null) {
					LOG.debug("get p2s url. url={}", url);
					owner.videoView.setVideoPath(url);
					owner.videoView.start();
				} else {
					LOG.error("can't get p2s url.");
					AppUtils.showToast(owner, "无法播放此视频", Toast.LENGTH_SHORT);
					owner.finish();
				}
			}
		}

		private static String parseP2sUrl(String data) {
			// quote the keys so the server list and the check object can be parsed as JSON
			data = data.replaceAll("\r", "");
			data = data.replaceAll("\n", "");
			data = data.replaceAll("ip", "\"ip\"");
			data = data.replaceAll("port", "\"port\"");
			data = data.replaceAll("path", "\"path\"");
			data = data.replaceAll("param1", "\"param1\"");
			data = data.replaceAll("param2", "\"param2\"");

			String url = null;
			String urls = null;
			String params = null;
			// Group 1 is the first [...] with no ] inside it, and group 2 is the {...} after
			// jsCheckOutObj with no } inside it.
			Pattern ptn = Pattern.compile("(\\[[^\\]]+\\]).*jsCheckOutObj\\s*=\\s*(\\{[^\\}]+\\})");
			Matcher mch = ptn.matcher(data);
			if (mch.find()) {
				urls = mch.group(1);
				params = mch.group(2);

				try {
					JSONArray jsarray = new JSONArray(urls);
					JSONObject jsparams = new JSONObject(params);
					long param1 = jsparams.getLong("param1");
					long param2 = jsparams.getLong("param2");

					LOG.debug("param1={} param2={}", param1, param2);
					// Only the first server is used; with param1 12 and param2 34 the key is the
					// MD5 of the fixed prefix followed by "1234", and key1 is 34.
					if (jsarray.length() > 0) {
						JSONObject p = jsarray.getJSONObject(0);
						url = "http://" + p.getString("ip") + "/" + p.getString("path") + "?key="
								+ AppUtils.md5("SALT_PLACEHOLDER" + param1 + param2) + "&key1=" + param2;
					}
				} catch (JSONException e) {
					// Bad JSON is logged and null is returned, which onPostExecute treats as
					// failure.
					LOG.warn("invalid json. err={}", e.toString());
				}
			}

			return url;
		}
	}

	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of -1 means a broadcast without the extra never pauses playback.
			if ((intent.getIntExtra("state", -1) == 0) && videoView.isPlaying()) {
				videoView.pause();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A duration of -1 means the player is not yet prepared, and that counts as playing so
		// onResume starts it again.
		wasPlaying = videoView.getDuration() == -1 || videoView.isPlaying();
		videoView.pause();

		if (getIntent().getBooleanExtra("add_to_play_record", true)) {
			// Auto-played items and short videos get no play record.
			if (playSource instanceof OnlinePlaySource && !playSource.isAutoPlay()) {
				OnlinePlaySource mps = (OnlinePlaySource) playSource;
				MovieItem playing = mps.current;
				if (playing != null
						&& !MovieType.isShortVideo(playing.listType)) {
					PlayRecordDao dao = new PlayRecordDao(this);
					PlayRecord record = dao.getBaseRecord(playing.listId, LoginManager.getInstance().syncLoginState());

					// An existing record for the same episode and part is rewritten only when a
					// duration is known.
					if (record.isNewRecord() || record.index != playing.episode.index
							|| record.partindex != playing.partIndex
							|| videoView.getDuration() > 0) {
						record.index = playing.episode.index;
						record.partindex = playing.partIndex;
						record.movietitle = playing.getFullTitle();
						record.type = playing.listType;
						record.movietiming = videoView.getCurrentPosition();
						record.playtime = dao.getCurrentTimestamp();
						// A completed video stores its full length as the position, so it counts
						// as watched to the end.
						if (this.completed) {
							record.movietiming = videoView.getDuration();
						}
						record.devicetype = "tv";
						record.productid = playing.productId;
						record.movielength = videoView.getDuration();
						record.isOnline = LoginManager.getInstance().syncLoginState() ? 1 : 0;
						// Items with a product id above 0 are recorded as charged.
						record.charge = record.productid > 0 ? 1 : 0;

						dao.save(record);

						RecordSyncManager.getInstance().reportRecord(this,
								RecordConstants.RecordType.PLAY_RECORD, record,
								RecordConstants.ReportAction.REPORT, RecordConstants.RecordSource.ONLINE,
								this.recordCallback);
					}
				}
			} else if (playSource instanceof LocalPlaySource) {
				LocalFileItem playing = ((LocalPlaySource) playSource).item;
				if (playing != null) {
					LocalPlayRecordDao dao = new LocalPlayRecordDao(this);
					LocalPlayRecord record = dao.getLocalPlayRecord(playing.url);

					if (record.isNewRecord() || videoView.getDuration() > 0) {
						record.name = playing.title;
						record.position = videoView.getCurrentPosition();
						record.duration = videoView.getDuration();

						dao.save(record);
						LOG.debug("save local play record. record={}", record);
					}
				}
			}
		}

		if (!mediaKey.equals("")) {
			long playingTime = SystemClock.uptimeMillis() - playStartTime;
			// Milliseconds become whole seconds: 95,400 ms gives 95, and a non-positive span gives
			// 0.
			long validTime = playingTime > 0 ? playingTime / 1000 : 0;
			PlayUrl m = playSource.getPlayUrl();
			// Only movie items carry a list id; anything else reports 0.
			int listId = 0;
			if (m instanceof MovieItem) {
				listId = ((MovieItem) m).listId;
			}
			ReportSender.getInstance().enqueue(
					new VideoViewReport(this, mediaKey, sourceType, validTime, 0L, 0, listId));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loading view stays up until onPrepared or onError hides it.
		loadingView.setVisibility(View.VISIBLE);
		playStartTime = SystemClock.uptimeMillis();
		if (wasPlaying) {
			videoView.resume();
			videoView.start();
			wasPlaying = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so that case is only logged.
		try {
			unregisterReceiver(headsetReceiver);
		} catch (IllegalArgumentException e) {
			LOG.debug("headset receiver not registered");
		}
		wasPlaying = false;
		if (videoView != null) {
			// Dropping the prepared listener stops a late prepare from seeking on a destroyed
			// activity.
			videoView.setOnPreparedListener(null);
		}
		if (p2sTask != null) {
			p2sTask.cancel(true);
			p2sTask = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		completed = true;
		// finish() triggers onPause, which then saves the record with completed already true.
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Hides the loading view so a failed load does not leave it showing.
		loadingView.setVisibility(View.GONE);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		loadingView.setVisibility(View.GONE);
		if (playSource instanceof OnlinePlaySource && !playSource.isAutoPlay()) {
			OnlinePlaySource mps = (OnlinePlaySource) playSource;
			MovieItem playing = mps.current;
			if (playing != null
					&& !MovieType.isShortVideo(playing.listType)) {
				PlayRecordDao dao = new PlayRecordDao(this);
				// Unlike onPause, this lookup is keyed by episode and part as well, so only the
				// same part's position is restored.
				PlayRecord record = dao.getBaseRecord(playing.listId, playing.episode.index,
						playing.partIndex, LoginManager.getInstance().syncLoginState());
				if (!record.isNewRecord()) {
					// A saved position of 65,000 ms seeks to 60,000; positions under 5,000 ms give
					// no seek, and a finished record starts from 0.
					int seekTime = record.movietiming - 5000;
					if (record.isFinished()) {
						seekTime = 0;
					}
					if (seekTime > 0) {
						videoView.seekTo(seekTime);
					}
				}
			}
		} else if (playSource instanceof LocalPlaySource) {
			LocalFileItem playing = ((LocalPlaySource) playSource).item;
			if (playing != null) {
				LocalPlayRecordDao dao = new LocalPlayRecordDao(this);
				LocalPlayRecord record = dao.getLocalPlayRecord(playing.url);

				if (!record.isNewRecord()) {
					LOG.debug("restore local play record. record={}", record);

					// The same 5-second rewind applies to local files; for example 8,000 ms
					// resumes at 3,000.
					int seekTime = record.position - 5000;
					if (record.isFinished()) {
						seekTime = 0;
					}
					if (seekTime > 0) {
						videoView.seekTo(seekTime);
					}
				}
			}

		}

	}

}

/*
 * Loads recommended videos for a movie in the background and reports them to a Callback as an
 * EpisodeList. It also reports the user's purchase authority for paid titles. start cancels any
 * running task before launching a new one, so only the latest request reports back, and a
 * cancelled task reports nothing.
 */
package com.alnolia.tv.homepage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.data.FLV;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.data.ProductAuthority;
import com.alnolia.tv.data.RecommendResponse;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;

import java.lang.ref.WeakReference;

public class RecommendLoader {
	private static Logger LOG = Logger.getLogger(RecommendLoader.class);
	
	private RecommendTask task;
	private Callback listener;
	private WeakReference<Context> contextRef;
	
	public RecommendLoader(Callback listener) {
		this.listener = listener;
	}
	
	@TargetApi(11)
	public final void start(Context context, Movie movie) {
		cancel();
		// Held weakly so a running task does not keep the Context alive; contextRef.get() can
		// therefore return null during the background step.
		this.contextRef = new WeakReference<Context>(context);
		task = new RecommendTask();
		// executeOnExecutor does not exist below Honeycomb, so plain execute is used there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(movie);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie);
		}
	}
	
	public final void cancel() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
	
	private final class RecommendTask extends AsyncTask<Movie, Void, Void> {
		private EpisodeList episodes;
		private ProductAuthority authority; 
		private Movie movie;

		@Override
		protected final void onPreExecute() {
			if (listener != null) {
				listener.onLoadStart();
			}
		}
		
		@Override
		protected final Void doInBackground(Movie... params) {
			movie = params[0];
			
			// Both results stay null if the task is already cancelled, the movie is null or the
			// recommendation fetch fails.
			if (!this.isCancelled() && movie != null) {
				try {
					RecommendResponse recommend = DataProxy.getInstance().getMovieRecommendData(contextRef.get(), movie.id, movie.type);
					if (recommend != null) {
						// build a single-part episode list from the recommended videos
						int type = movie.type;
						EpisodeList list = new EpisodeList();
						list.id = recommend.id;
						list.type = type;
						list.title = "";
						list.label = recommend.title;
						list.displayType2 = 2;
						// Each FLV becomes one Episode with a single Part holding only that FLV's
						// first URL; e.g. 5 flvs give episodes indexed 0 to 4.
						list.episodes = new Episode[recommend.flvs.length];
						for (int i = 0; i < list.episodes.length; i++) {
							Episode episode = new Episode();
							FLV flv = recommend.flvs[i];
							episode.index = i;
							episode.label = flv.episode_title;
							episode.title = flv.episode_title;
							episode.parts = new Episode.Part[1];
							Episode.Part part = new Episode.Part(1);
							part.index = 0;
							// Integer.valueOf throws on a non-numeric movie_id; the catch below
							// then leaves episodes null, since the list is assigned only after the
							// loop.
							part.id = Integer.valueOf(flv.movie_id);
							Episode.Part.URL url = new Episode.Part.URL();
							url.profile = flv.urls[0].display_level;
							url.url = flv.urls[0].url_play;
							part.addURL(url, 0);
							episode.parts[0] = part;
							list.episodes[i] = episode;
						}
						episodes = list;
					}
					
					// get episode poster url
					if (episodes != null && movie != null) {
						episodes.posterUrl = movie.getPosterUrl();
					}
				} catch (Exception e) {
					LOG.error(e);
					e.printStackTrace();
				}
				// Authority is fetched only for paid titles with a logged-in user, outside the try
				// and after the episode work.
				if(movie != null && movie.price > 0 ) {
					User user = LoginManager.getInstance().getUser();
					if(user != null) {
						String deviceCode = AppUtils.getChannelCode(contextRef.get());
						authority = DataProxy.getInstance().getMovieCharge(movie.productId, user, deviceCode);
					}
				}
			}
			return null;
		}
		
		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Results, either of which may be null, reach the listener on the UI thread only when
			// the task was not cancelled.
			if (!this.isCancelled()) {
				if (listener != null) {
					listener.onLoadComplete(episodes, authority);
				}
			}
		}
	}
	
	public interface Callback {
		void onLoadStart();
		void onLoadComplete(EpisodeList episodes, ProductAuthority authority);
	}
}

/*
 * Shows a splash screen while the app initialises, then opens MainActivity. onCreate first looks
 * for a .kankan_silent marker file on external storage, and exits if it can delete it. Otherwise
 * it starts two AsyncTasks and, after one second, a handler message that puts a two-layer fade
 * drawable on the poster view. posterTask sets up configuration, fetches a startup poster and
 * publishes it to the UI thread before loading the home page; timerTask waits for it within a
 * fixed window and then switches activities. The handler writes the posterView and
 * transitionDrawable fields and onProgressUpdate reads them, both on the main thread.
 */
package com.alnolia.tv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.analytics.agent.AnalyticsAgent;
import com.comscore.analytics.comScore;
import com.alnolia.config.AppConfig;
import com.alnolia.image.ImageCache;
import com.alnolia.image.ImageLoader;
import com.alnolia.log.Logger;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.StartUpPoster;
import com.alnolia.tv.update.UpdatePromptListener;
import com.alnolia.tv.update.UpdateService;
import com.alnolia.tv.util.AppSetup;
import com.alnolia.tv.util.PosterCache;
import com.cyvolio.kankan.tv.R;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StartupActivity extends Activity {

	private static final Logger LOG = Logger
			.getLogger(StartupActivity.class);
	private static final int MSG_SETBACKGROUD = 1;
	/**
	 * Runs the startup work in the background. The poster is published as soon as it is fetched,
	 * so it can appear while the slower setup and home-page loading continue. The end of this task
	 * is what timerTask waits on.
	 */
	private final AsyncTask<Void, StartUpPoster, Void> posterTask = new AsyncTask<Void, StartUpPoster, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
			AppConfig.init(StartupActivity.this);
			StartUpPoster startup = DataProxy.getInstance().getStartUpPoster();
			publishProgress(startup);
			AppSetup.init(StartupActivity.this);
			AppSetup.prepareCache(StartupActivity.this);
			AppSetup.preparePlugins(StartupActivity.this);
			//LoadHomePageConfig;
			DataProxy.getInstance().loadHomePage();
			return null;
		}

		@Override
		protected void onProgressUpdate(StartUpPoster... result) {
			if (result != null && result[0] != null) {
				ImageLoader loader = ImageLoader
						.getInstance(StartupActivity.this);
				ImageCache imageCache = ((TVKankanApplication) getApplication()).getImageCache();
				loader.setImageCache(imageCache);
				Bitmap bitmap = imageCache.getBitmap(result[0].getStartup(),
						true);

				// Not cached yet: start loading it and fall back to a stored poster.
				if (null == bitmap) {
					loader.load(
							result[0].getStartup(), true);
					// The first stored poster URL is tried from the same image cache, so an
					// earlier poster can show on this launch while the new one downloads.
					String[] dumpPic = PosterCache
							.getInstance(getApplication()).getStoredPosterUrls();
					if (dumpPic != null) {
						bitmap = imageCache.getBitmap(dumpPic[0], true);
					}
				}

				if (bitmap != null) {
					// Which branch runs depends on timing. If the one-second MSG_SETBACKGROUD
					// message has already installed transitionDrawable, layer 1 becomes the poster
					// and fades in over 100 ms. Otherwise the pending message is removed, so it
					// cannot later replace the poster set here with the default drawable.
					if (transitionDrawable != null) {
						transitionDrawable.setDrawableByLayerId(1,new BitmapDrawable(getResources(), bitmap));
						transitionDrawable.startTransition(100);
					} else if (posterView != null) {
						handler.removeMessages(MSG_SETBACKGROUD);
						posterView.setImageBitmap(bitmap);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	};
	/**
	 * Keeps the splash on screen: it sleeps 4000 ms, then waits up to 6000 ms more for posterTask,
	 * so MainActivity opens between about 4 and 10 seconds after launch. Each listed exception is
	 * only logged, so a failed or slow posterTask still leads to the switch.
	 */
	private final AsyncTask<Void, Void, Void> timerTask = new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
			return awaitPosterLoad();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Not reached when the task was cancelled in onDestroy, since AsyncTask then calls
			// onCancelled instead. cancel(true) also interrupts the sleep, which ends in the
			// InterruptedException branch.
			finish();
			startActivity(new Intent(StartupActivity.this,MainActivity.class));
		}

		private Void awaitPosterLoad() {
			try {
				Thread.sleep(4000);
				posterTask.get(6000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				LOG.debug("interrupted.");
			} catch (ExecutionException e) {
				LOG.error(e);
			} catch (TimeoutException e) {
				LOG.debug("timeout.");
			} catch (CancellationException e) {
				LOG.debug("AsyncTask has cancled ");
			}
			return null;
		}
	};
	private ImageView posterView;
	private TransitionDrawable transitionDrawable;
	/**
	 * Created during construction on the main thread, so its messages run there and can touch
	 * views and transitionDrawable without locking.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SETBACKGROUD:
				final Resources res = getResources();
				final NinePatchDrawable defDrawable = (NinePatchDrawable) res
						.getDrawable(R.drawable.main_start);
				// Both layers start as the default drawable, with ids 0 and 1, so onProgressUpdate
				// can replace layer 1 by id and fade from the default to the poster.
				transitionDrawable = new TransitionDrawable(new Drawable[] {defDrawable, defDrawable });
				transitionDrawable.setId(0, 0);
				transitionDrawable.setId(1, 1);
				if (posterView != null) {
					posterView.setImageDrawable(transitionDrawable);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back never leaves the splash directly; it asks for confirmation, and only the confirm
		// action runs exitApp.
		ExitConfirmDialog.getInstance().show(this, new Runnable() {
			@Override
			public void run() {
				exitApp();
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isSpecialExit = false;
		{
			String sdcardPath = Environment.getExternalStorageDirectory()
					.getPath();
			String specialFilePath = sdcardPath + File.separator
					+ ".kankan_silent";
			File specialFile = new File(specialFilePath);
			// The marker only counts when it can also be deleted, so it forces one silent exit and
			// the next launch starts normally.
			boolean isSilentPathExist = specialFile.exists() && specialFile.delete();
			isSpecialExit = isSilentPathExist;
		}
		if (!isSpecialExit) {
			LOG.info("onCreate.");

			super.setContentView(R.layout.startup);
			posterView = (ImageView) findViewById(R.id.iv_start_up_bg);

			handler.sendEmptyMessageDelayed(MSG_SETBACKGROUD, 1000);

			// From Honeycomb on, execute() queues tasks one after another, so timerTask would not
			// start until posterTask had finished. The thread pool runs them side by side, so the
			// timer window applies.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				posterTask.execute();
				timerTask.execute();
			} else {
				posterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				timerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			UpdateService.getInstance().setListener(
					new UpdatePromptListener(this));
		} else {
			LOG.warn(
					"application exit because of special startup.");
			exitApp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsAgent.onResume(this);
		comScore.onEnterForeground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsAgent.onPause(this);
		comScore.onExitForeground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExitConfirmDialog.getInstance().dismiss();
		// Cancelling here stops timerTask from starting MainActivity after the user has left.
		posterTask.cancel(true);
		timerTask.cancel(true);
	}

	/**
	 * Finishes this activity and calls the application's onTerminate directly.
	 */
	final void exitApp() {
		finish();
		getApplication().onTerminate();
	}
}

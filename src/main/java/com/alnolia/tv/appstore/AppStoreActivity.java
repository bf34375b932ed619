/*
 * Shows the app store poster image, fetched in two steps: a background task gets the store data
 * from DataProxy, then ImageLoader downloads the image URL it contains into the poster view. The
 * view first shows a bundled QR code, and the application's cached poster, if any, is used as the
 * image shown while the download runs and when it fails. A progress bar is visible during the data
 * fetch and again while the image loads.
 */
package com.alnolia.tv.appstore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.data.AppStore;
import com.alnolia.tv.data.DataProxy;
import com.cyvolio.kankan.tv.R;

/**
 * 应用商店
 */
public class AppStoreActivity extends Activity {
	/**
	 * Starts as the launch extra named image and is overwritten by the fetched store data, which
	 * supplies the URL actually displayed.
	 */
	private String imageUrl;
	private ImageView posterView;
	ProgressBar progressBar;
	private Drawable placeholder;

	private AppStoreLoadTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_store);
		posterView = (ImageView) this.findViewById(R.id.store_iv_poster);
		progressBar = (ProgressBar) findViewById(R.id.loading_progress);
		progressBar.setVisibility(View.GONE);

		// May be null when no poster has been cached on the application; it is checked again once
		// the data arrives.
		placeholder = ((TVKankanApplication) this.getApplication()).getPoster();
		if (placeholder != null) {
			posterView.setImageDrawable(placeholder);
		}

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			imageUrl = bundle.getString("image");
		}
		// The QR code shows until the store's image, fetched below, replaces it.
		posterView.setImageResource(R.drawable.phone_pad_qrcode);
		loadTask = new AppStoreLoadTask();
		// The task reaches the views through this field, so it is set before execute.
		loadTask.activity = this;
		loadTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// cancel(true) may interrupt the running fetch on its worker thread.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * 
	 * 获取应用商店数据
	 * 
	 */
	private final class AppStoreLoadTask extends AsyncTask {
		AppStoreActivity activity;

		@Override
		protected final Object doInBackground(Object... arg0) {
			return DataProxy.getInstance().getAppStore();
		}

		@Override
		protected final void onPostExecute(Object obj) {
			AppStore appStore = (AppStore) obj;
			super.onPostExecute(appStore);
			// The bar is hidden before any early return, so a null result, missing data or an
			// empty URL all leave it hidden and the QR code in place.
			activity.progressBar.setVisibility(View.GONE);
			if (this.isCancelled() || appStore == null)
				return;
			if (appStore.data != null) {
				activity.imageUrl = appStore.data.image;
				String url = activity.imageUrl;
				if (TextUtils.isEmpty(url)) {
					return;
				}
				// Read again because the application's poster may have been set after onCreate.
				if (activity.placeholder == null) {
					activity.placeholder = ((TVKankanApplication) activity
							.getApplication()).getPoster();
				}
				DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
				optionsBuilder.showImageOnFail(activity.placeholder);
				optionsBuilder.showImageOnLoading(activity.placeholder);
				DisplayImageOptions options = optionsBuilder.build();
				// The listener shows the bar when the download starts and hides it on completion,
				// failure or cancellation.
				ImageLoader.getInstance().displayImage(url,
						activity.posterView, options, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View loadedView) {
								activity.progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
								activity.progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View loadedView, Bitmap arg0) {
								activity.progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View loadedView) {
								activity.progressBar.setVisibility(View.GONE);
							}
						});
			}
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			activity.progressBar.setVisibility(View.VISIBLE);
		}
	}
}

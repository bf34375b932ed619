/*
 * Splash screen that picks a startup picture, warms up app data in the background and then moves
 * on to MainActivity. onCreate schedules a default splash after one second through splashHandler
 * and starts posterTask and delayTask side by side. posterTask publishes the startup poster to the
 * UI thread, where onProgressUpdate chooses a bitmap, and then runs the remaining loading steps.
 * delayTask waits for it within a time window and opens MainActivity unless the poster's close
 * flag asked to stay; splashTransition and closeOnStart are shared between these callbacks.
 */
package com.alnolia.tv.homepage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.milevio.agent.Analytics;
import com.comscore.analytics.comScore;
import com.alnolia.tv.util.Logger;
import com.alnolia.util.ActivityHelper;
import com.alnolia.tv.ExitManager;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.StartUpPoster;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.PlayerSettings;
import com.alnolia.tv.stat.ReportSender;
import com.alnolia.tv.stat.StartReport;
import com.cyvolio.kankan.tv.R;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StartupActivity extends Activity {
    private static final Logger LOG = Logger.getLogger(StartupActivity.class);

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String rootPath = Environment.getExternalStorageDirectory().getPath();
        // A marker file on external storage makes this launch end at once; it is deleted first, so
        // only one launch is skipped, and if deletion fails startup proceeds normally.
        File flag = new File(rootPath + File.separator + ".kankan_silent");
        if (flag.exists()) {
            boolean deleted = flag.delete();
            if (deleted) {
                LOG.info("application exit because of special startup.");
                exitApp();
                return;
            }
        }

        LOG.debug("onCreate.");
        super.setContentView(R.layout.startup);

        splashImage = (ImageView) findViewById(R.id.iv_start_up_bg);
        // Message 1 shows the default splash after one second unless a poster bitmap is set first
        // and removes the message.
        splashHandler.sendEmptyMessageDelayed(1, 1000);

        // From Honeycomb on, plain execute() runs tasks one at a time, so the pool executor is
        // used to let delayTask's wait overlap posterTask's loading.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            posterTask.execute();
            delayTask.execute();
        } else {
            posterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            delayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        ReportSender.getInstance().enqueue(new StartReport(this));

    }

    @Override
    public void onBackPressed() {
        // Back asks ExitManager for confirmation; exitApp runs only through the supplied callback.
        ExitManager.getInstance().confirmExit(this, new Runnable() {
            @Override
            public void run() {
                exitApp();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
        comScore.onEnterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
        comScore.onExitForeground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitManager.getInstance().release();
        // Cancelling with interruption wakes delayTask from its sleep, and a cancelled task skips
        // onPostExecute, so MainActivity is not started after this activity is gone.
        posterTask.cancel(true);
        delayTask.cancel(true);
    }

    ImageView splashImage;
    TransitionDrawable splashTransition;
    /**
     * Set from the poster's close flag; when true the splash stays up with the server poster and
     * MainActivity is never opened from here.
     */
    boolean closeOnStart = false;
    
    Handler splashHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 显示默认闪屏
                    NinePatchDrawable d = (NinePatchDrawable) getResources().getDrawable(R.drawable.main_start);
                    // Both layers start as the same nine-patch; the ids let a later poster replace
                    // layer 1 and cross-fade to it.
                    splashTransition = new TransitionDrawable(new Drawable[]{d, d});
                    splashTransition.setId(0, 0);
                    splashTransition.setId(1, 1);
                    if (splashImage != null) splashImage.setImageDrawable(splashTransition);
                    break;

                default:
                    break;
            }
        }
    };

    private final AsyncTask<Void, StartUpPoster, Void> posterTask = new AsyncTask<Void, StartUpPoster, Void> () {
        @Override
        protected final Void doInBackground(Void... params) {
            ActivityHelper.init(StartupActivity.this);

            // load poster
            publishProgress(DataProxy.getInstance().getStartUpPoster());

            AppUtils.init(StartupActivity.this);

            AppUtils.prepare(StartupActivity.this);

            AppUtils.preload(StartupActivity.this);
            DataProxy.getInstance().loadHomePage();

            DataProxy.getInstance().getAppStoreState(StartupActivity.this);
            
            return null;
        }
        
        @Override
        protected final void onProgressUpdate(final StartUpPoster... values) {
            if (values == null || values[0] == null) {
                return;
            }
            
            closeOnStart = (values[0].close == 1);
            Bitmap newTransition = null;

            // choose the poster as splash by priority: server poster => launch poster => default picture
            File f = DiskCacheUtils.findInCache(values[0].getStartup(), ImageLoader.getInstance().getDiskCache());
            if (f != null && f.exists()) {
                newTransition = BitmapFactory.decodeFile(f.getPath());
            }
            // When the server poster is not cached yet, it is fetched asynchronously but applied
            // only if closeOnStart is set when loading completes; meanwhile the first cached URL
            // from PlayerSettings serves as fallback.
            if (newTransition == null) {
                final ImageLoader ui = ImageLoader.getInstance();
                ui.loadImage(values[0].getStartup(), new ImageLoadingListener() {
                    @Override
                    public final void onLoadingStarted(String imageUri, View loadedView) {
                    }

                    @Override
                    public final void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
                        if (closeOnStart && splashImage != null) {
                            splashHandler.removeMessages(1);
                            splashImage.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View loadedView) {
                    }
                });
                String[] pictures = PlayerSettings.getInstance(getApplication()).getStartUpPosterUrls();
                if (pictures != null) {
                    File tmpFile = DiskCacheUtils.findInCache(pictures[0], ImageLoader.getInstance().getDiskCache());
                    if (tmpFile != null && tmpFile.exists()) {
                        newTransition = BitmapFactory.decodeFile(tmpFile.getPath());
                    }
                }
            }
            
            if (newTransition != null) {
                // If the default splash is already showing, the new bitmap replaces layer 1 and
                // fades in over 100 ms; otherwise it is set directly and the pending default
                // splash is cancelled so it cannot cover it.
                if (splashTransition != null) {
                    splashTransition.setDrawableByLayerId(1, new BitmapDrawable(getResources(), newTransition));
                    splashTransition.startTransition(100);
                } else {
                    if (splashImage != null) {
                        splashHandler.removeMessages(1);
                        splashImage.setImageBitmap(newTransition);
                    }
                }
            }
        }

        @Override
        protected final void onPostExecute(final Void nothing) {
        }
    };

    private final AsyncTask<Void, Void, Void> delayTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected final Void doInBackground(Void... params) {
            try {
                // The splash lasts at least four seconds and waits at most six more for
                // posterTask: finishing at 2 s leaves at about 4 s, while finishing at 12 s times
                // out near 10 s.
                Thread.sleep(4000);
                posterTask.get(6000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOG.warn("interrupted.");
            } catch (ExecutionException e) {
                LOG.error(e);
            } catch (TimeoutException e) {
                LOG.warn("timeout.");
            } catch (CancellationException e) {
                LOG.warn("AsyncTask has cancled ");
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            // go to the main activity
            if (!closeOnStart) {
                finish();
                startActivity(new Intent(StartupActivity.this, MainActivity.class));
            }
        }
    };

    final void exitApp() {
        finish();
        getApplication().onTerminate();
    }
}

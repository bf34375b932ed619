/*
 * Loads app-store data from the server once and then either opens the store page or gets a helper
 * app running, all driven by onStoreClick on the shared instance. The first click checks the
 * network and runs AppStoreLoader in the background behind a cancelable loading dialog. A non-null
 * result is cached in the static storeData and openOrInstallApp runs again. In mode 1 that method
 * opens AppStoreActivity. In any other mode it launches the helper package if installed, installs
 * an APK already saved under the external "apk" directory, or asks whether to download it. A
 * download runs DownloadTask, which reports through ProgressHandler to the progress dialog and
 * installs the file on success. Every dialog, toast and file path uses the static currentActivity,
 * so getInstance must be called with a live activity before onStoreClick.
 */
package com.alnolia.tv.appstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.milevio.agent.Analytics;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.AppStore;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.update.DownloadTask;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.NetworkUtils;
import com.alnolia.tv.widget.MessageDialog;
import com.cyvolio.kankan.tv.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * App 市场管理类
 */
public class AppStoreManager {

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static AppStoreManager instance;

    /**
     * Static and overwritten on every getInstance call, so all dialogs, intents, toasts and file
     * paths use the activity passed most recently.
     */
    private static Activity currentActivity;

    /**
     * Reused by AppStoreLoader while non-null, and set back to null when the load finishes or the
     * user cancels it.
     */
    private ProgressDialog loadingDialog;

    /**
     * Created by the positive button of the download prompt and kept here so ProgressHandler can
     * update and dismiss it.
     */
    private MessageDialog progressDialog;

    private AppStoreLoader loadTask;

    private DownloadTask downloadTask;

    /**
     * Static cache: once set, onStoreClick skips the network fetch. It is only set from a
     * non-null, non-cancelled load result.
     */
    private static AppStore.StoreData storeData;

    private ProgressHandler progressHandler;

    private static Logger log = Logger.getLogger(AppStoreManager.class);

    // 1: 打开应用市场页面; 其他: 启动或下载安装助手应用
    public static int mode = 1;

    /**
     * Set in openOrInstallApp from the URL's last path segment, and later used by the button
     * listener and the handler to find the file, so it must be set before either runs.
     */
    private String apkFileName;

    /**
     * Download size in KB, set by message 3 and used as the progress maximum and clamp.
     */
    private int totalKb;

    /**
     * Replaces currentActivity even when the instance already exists.
     */
    public static synchronized AppStoreManager getInstance(Activity activity) {

        currentActivity = activity;
        if (instance == null) {
            instance = new AppStoreManager();
        }

        return instance;
    }

    private AppStoreManager() {

    }

    public void onStoreClick() {

        if (storeData == null) {
            // 从服务端拉取数据
            if (!NetworkUtils.isNetworkAvailable(currentActivity)) {
                // 没有网络啊
                showNoNetwork();
            } else {
                // A superseded loader is cancelled, and a cancelled AsyncTask gets onCancelled
                // instead of onPostExecute, so only the newest load can reach openOrInstallApp.
                cancelLoad(); // 先中止掉前一个
                loadTask = new AppStoreLoader();
                loadTask.execute();
            }

        } else {

            // 启动进程或者下载安装
            openOrInstallApp();
        }
    }

    private void cancelLoad() {

        if (loadTask != null) {
            // Passing true also interrupts the worker thread if the fetch is still running.
            loadTask.cancel(true); // 终止掉上一个
            loadTask = null;
        }
    }

    private void openOrInstallApp() {
        if (storeData == null || currentActivity == null) {
            return;
        }

        // 启动
        if (mode == 1) {
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, AppStoreActivity.class);
                intent.putExtra("image", storeData.image);
                currentActivity.startActivity(intent);
            }           
        } else {
            // The fixed package is launched through its launch intent if present; otherwise the
            // APK from storeData is used.
            String packageName = "com.cyvolio.tvassistantdaemon.aaaaaaaaa";
            if (AppUtils.isAppInstalled(currentActivity, packageName)) {
                Intent intent = currentActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                currentActivity.startActivity(intent);
            } else {
                String apkUrl = storeData.apk;
                if (!TextUtils.isEmpty(apkUrl)) {
                    // Takes the text after the last '/', e.g. "a/b/x.apk" gives "x.apk", while a
                    // URL ending in '/' gives "" and the method stops at the next check.
                    apkFileName = apkUrl.substring(apkUrl.lastIndexOf('/') + 1);

                    if (TextUtils.isEmpty(apkFileName)) {
                        return;
                    }
                    // A file left by an earlier download is installed directly instead of being
                    // downloaded again.
                    File apkFile = getApkFile(apkFileName);
                    // 判断本地有文件，如果有直接安装，没有则下载
                    if (apkFile.exists()) {
                        if (currentActivity != null) {
                            AppUtils.installApk(currentActivity, apkFile);
                            Analytics.onEvent(currentActivity, "install_app_market");
                        }
                    } else {
                        // 不存在,提示是否下载安装
                        Context context = currentActivity;
                        if (context != null) {
                            // Both buttons share dialogClickListener. The back key is swallowed by
                            // keyListener and outside touches are ignored, so only the buttons
                            // close the dialog.
                            MessageDialog dialog = new MessageDialog(context);
                            dialog.setTitleText("提示");
                            dialog.setMessageText("是否下载安装星河电视助手？");
                            dialog.setMessageGravity(Gravity.CENTER);
                            dialog.setPositiveButton(context.getString(R.string.ok), dialogClickListener);
                            dialog.setNegativeButton(context.getString(R.string.cancel), dialogClickListener);
                            dialog.setOnKeyListener(keyListener);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }

                }

            }
        }

    }

    // 外部存储 apk 目录下的文件
    private static File getApkFile(String fileName) {
        // App-specific external directory; this needs currentActivity to be non-null.
        File rootDir = currentActivity.getExternalFilesDir("apk");
        return new File(rootDir, fileName);
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep the manager
     * alive; messages that arrive after it is collected are dropped.
     */
    private static final class ProgressHandler extends Handler {

        private WeakReference<AppStoreManager> managerRef;

        public ProgressHandler(AppStoreManager pm) {
            managerRef = new WeakReference<AppStoreManager>(pm);
        }

        @Override
        public final void handleMessage(Message msg) {
            AppStoreManager progressManager = managerRef.get();
            if (progressManager == null) {
                return;
            }
            // arg1 is treated as KB and clamped to totalKb. With totalKb 500 and arg1 512, the bar
            // shows 500; before message 3 arrives, totalKb still holds its earlier value (0 on the
            // first download).
            if (123 == msg.what) {// 更新进度
                log.debug("loaded progress:" + msg.arg1);
                int size = msg.arg1;
                if (size > progressManager.totalKb)
                    size = progressManager.totalKb;
                // 显示进度信息
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The format string is only applied on Honeycomb or newer.
                    progressManager.progressDialog.setProgressFormat("%1d/%2dKB");
                }
                progressManager.progressDialog.setProgress(size);

            } else if (3 == msg.what) {// 更新文件大小
                // 更新当前下载文件大小信息
                log.debug("total len:" + msg.arg1 / 1024);
                // arg1 is a byte count and integer division gives KB, e.g. 1,050,000 bytes becomes
                // 1025.
                progressManager.totalKb = msg.arg1 / 1024;
                progressManager.progressDialog.setMax(progressManager.totalKb);
            } else if (2 == msg.what) {
                // 成功
                if (progressManager.progressDialog != null) {
                    progressManager.progressDialog.dismiss();
                }

                // This is the same path that was passed to DownloadTask when the download started.
                File apkFile = getApkFile(progressManager.apkFileName);// 下载完成，安装
                AppUtils.installApk(currentActivity, apkFile);
            } else if (4 == msg.what) {
                // "失败";
                if (progressManager.progressDialog != null) {
                    progressManager.progressDialog.dismiss();
                }
                AppUtils.showToast(currentActivity, "下载失败", Toast.LENGTH_LONG);
            }
        }

    }

    private static void showNoNetwork() {
        if (currentActivity != null) {
            AppUtils.showToast(currentActivity, "没有网络", Toast.LENGTH_LONG);
        }
    }

    /**
     * Shared by the download prompt and the progress dialog. Negative cancels any running
     * download; positive checks storage and network, then starts it.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE:
                //取消
                if (downloadTask != null) {
                    downloadTask.cancelDownload();
                    downloadTask = null;
                }

                // Removing the file keeps a later click from taking the "already saved" install
                // branch with a partly written APK.
                File f = getApkFile(apkFileName);
                if (f != null && f.exists()) {
                    f.delete();
                }

                break;
            case DialogInterface.BUTTON_POSITIVE:
                //"安装";
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    // 没有sdcard
                    Toast.makeText(currentActivity, R.string.no_sdcard_tips, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }

                // 检查当前是否有连接的网络
                if (!NetworkUtils.isNetworkAvailable(currentActivity)) {
                    // 如果没有网络连接，提醒没有网络
                    AppStoreManager.showNoNetwork();
                    dialog.dismiss();
                    return;
                }
                // 显示进度
                MessageDialog messageDialog = new MessageDialog(currentActivity);
                messageDialog.setTitleText(currentActivity.getString(R.string.download));
                messageDialog.enableProgress();
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.setOnKeyListener(keyListener);
                messageDialog.setNegativeButton(currentActivity.getString(R.string.cancel), dialogClickListener);
                progressDialog = messageDialog;
                progressDialog.show();

                if (storeData != null) {
                    String url = storeData.apk;

                    if (!TextUtils.isEmpty(url)) {
                        // A new handler is made for each download, with a weak reference back to
                        // this manager.
                        progressHandler = new ProgressHandler(AppStoreManager.this);
                        downloadTask = new DownloadTask(progressHandler, getApkFile(apkFileName));
                        // THREAD_POOL_EXECUTOR lets the download run alongside other AsyncTasks
                        // instead of queuing behind them on the default serial executor.
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url.trim());
                        Analytics.onEvent(currentActivity, "download_app_market");
                    }

                }

                break;
            }
        }
    };

    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Returning true consumes both the down and the up event of the back key, so the
                // back key cannot close these dialogs.
                return true;
            }
            return false;
        }
    };

    /**
     * Runs when the user cancels the loading dialog, which setCancelable(true) allows.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {

            log.debug("cancel dialog.");
            // Compared by identity, so only the dialog currently tracked is cleared.
            if (loadingDialog == dialog) {
                loadingDialog = null;
            }
            cancelLoad();
        }
    };

    private final class AppStoreLoader extends AsyncTask<Void, Void, AppStore> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Reuses an existing dialog instead of stacking a second one.
            if (loadingDialog == null) {
                Context context = currentActivity;
                ProgressDialog pd = new ProgressDialog(context);
                pd.setCancelable(true);
                pd.setMessage(context.getResources().getString(R.string.loading));
                loadingDialog = pd;
                loadingDialog.setOnCancelListener(cancelListener);
            }
            loadingDialog.show();

        }

        @Override
        protected AppStore doInBackground(Void... params) {

            // Runs on a worker thread; a null result is handled in onPostExecute.
            return DataProxy.getInstance().getAppStore();
        }

        @Override
        protected void onPostExecute(AppStore result) {

            super.onPostExecute(result);
            if (loadingDialog != null) {
                // Clears the field so the next load builds a fresh dialog.
                loadingDialog.cancel(); // 完成了取消加载提示
                loadingDialog = null;
            }

            // A null result or null data leaves storeData null, so the next click fetches again.
            if (!isCancelled() && result != null && result.data != null) {
                storeData = result.data;
                //再次打开
                openOrInstallApp();

            }
        }
    }

}

/*
 * Runs the app's update flow as a per-process singleton. checkForUpdate starts an UpdateInfoTask,
 * which posts message 1 with the fetched UpdateInfo to UpdateHandler. The handler uses the update
 * type, the silent flag and any ignored version to decide among an update dialog, an "already
 * latest" dialog or a toast, then may offer a web download. Confirming the update starts a
 * DownloadTask into the app's external "apk" folder. Messages 3, 123, 2 and 4 then size the
 * progress, advance it, launch the installer or report failure. cancelAll stops both tasks and
 * drops the handler, after which new tasks have no handler to report to.
 */
package com.alnolia.tv.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.UpdateInfo;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.PlayerSettings;
import com.alnolia.tv.widget.MessageDialog;
import com.cyvolio.kankan.tv.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Checker
 */
public class UpdateChecker {
	private static final Logger logger = Logger.getLogger(UpdateChecker.class);

	private Context context;

	/**
	 * 检查更新线程
	 */
	private UpdateInfoTask checkTask;

	/**
	 * 下载线程
	 */
	private DownloadTask downloadTask;

	/**
	 * 进度条
	 */
	private ProgressDialog progressDialog;

	/**
	 * 新版本信息
	 */
	private UpdateInfo updateInfo;

	/**
	 * 是否后台模式
	 */
	private boolean background;

	/**
	 * When true, any update type that sets update shows the dialog even if the version was
	 * ignored, and the ignore button is left off.
	 */
	private boolean silent;

	/**
	 * 是否是强行更新
	 */
	private boolean forceUpdate;

	/**
	 * Created once in the constructor and set to null by cancelAll; tasks started afterwards
	 * receive null and post nothing.
	 */
	private Handler handler;

	/**
	 * 安装包总大小(KB)
	 */
	private int totalSize;

	/**
	 * 更新窗口
	 */
	private MessageDialog updateDialog;

	/**
	 * dialog是否显示
	 */
	public static boolean dialogShowing = false;

	private static UpdateChecker instance;

	/**
	 * The checker of the screen that shows its dialogs.
	 */
	public static synchronized UpdateChecker getInstance(Context context) {
		// The first context creates the instance; each later call swaps in the newest context, so
		// dialogs attach to the latest caller while the handler and flags carry over.
		if (instance == null) {
			instance = new UpdateChecker(context);
		}
		instance.context = context;
		return instance;
	}

	/**
	 * 启动后的自动检测
	 */
	public void check() {
		checkForUpdate(false);
	}

	public UpdateChecker(Context context) {
		this.context = context;
		background = true; // 默认后台更新检测
		handler = new UpdateHandler(this);
	}

	/**
	 * Consumes BACK so these dialogs cannot be dismissed with it; every other key passes through.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	};

	/**
	 * 取要下载更新软件的存放路径
	 */
	private File getApkFile(String fileName) {
		return new File(context.getExternalFilesDir("apk"), fileName);
	}

	/**
	 * Shared by the update dialog and the download dialog, so the download dialog's negative
	 * button runs the same cancel path.
	 */
	private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:// 确认按钮
				// Without mounted external storage the user only sees a toast and no download
				// starts.
				if (!Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					Toast.makeText(context, R.string.no_sdcard_tips,
							Toast.LENGTH_SHORT).show();
					break;
				}
				updateDialog = new MessageDialog(context);
				updateDialog.setTitleText(context.getString(R.string.download));
				updateDialog.enableProgress();
				updateDialog.setCanceledOnTouchOutside(false);
				updateDialog.setOnKeyListener(keyListener);
				updateDialog
						.setNegativeButton(
								forceUpdate ? context
										.getString(R.string.quit) : context
										.getString(R.string.cancel),
								buttonListener);
				updateDialog.show();
				if (updateInfo != null) {
					String apkUrl = updateInfo.latestUrl;
					if (!TextUtils.isEmpty(apkUrl)) {
						// The fixed file name is what message 2 and the cancel path look up again.
						DownloadTask task = new DownloadTask(handler, getApkFile("kankan.apk"));
						// The thread pool lets the download run in parallel instead of waiting
						// behind other AsyncTasks on the serial default.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkUrl);
						downloadTask = task;
					}
				}
				break;
			case AlertDialog.BUTTON_NEGATIVE:// 取消按钮
				// Cancelling only flips the task's shared state; the partial file is then deleted,
				// and in forced mode the app exits.
				if (downloadTask != null) {// 取消下载
					downloadTask.cancelDownload();
					downloadTask = null;
				}
				File updateFile = getApkFile("kankan.apk");
				if (updateFile != null) {
					if (updateFile.exists()) {
						updateFile.delete();
					}
				}
				if (forceUpdate) {
					exitApp();
				}
				break;
			case AlertDialog.BUTTON_NEUTRAL:// 暂时忽略
				if (updateInfo != null) {
					// The stored version is compared case-insensitively on the next check, and a
					// match suppresses the dialog unless silent.
					PlayerSettings.getInstance(context).putString("ignored_version", updateInfo.latestVersion);
				}
				break;
			}
		}
	};

	/**
	 * Holds the checker weakly so queued messages do not keep it alive; messages arriving after it
	 * is collected are dropped.
	 */
	private static final class UpdateHandler extends Handler {
	  private WeakReference<UpdateChecker> ownerRef;
	  
	  public UpdateHandler(UpdateChecker owner){
	      ownerRef = new WeakReference<UpdateChecker>(owner);
	  }

		@Override
		public void handleMessage(Message msg) {
		    UpdateChecker owner = ownerRef.get();
		    if (owner==null) {
                return;
            }
			// Every message dismisses the spinner, if one is showing.
			if (1 != msg.what) {
				owner.dismissProgress();
			}

			if (1 == msg.what) {
				owner.dismissProgress();
				if (msg.obj != null) {
					owner.updateInfo = (UpdateInfo) msg.obj;
					logger.debug("update value: " + owner.updateInfo.type);
					boolean update = false;
					boolean prompt = false;
					boolean ignore = false;
					if (owner.updateInfo != null) {
						ignore = owner.updateInfo.latestVersion
								.equalsIgnoreCase(PlayerSettings.getInstance(owner.context).preferences.getString("ignored_version", ""));
					}

					// 0：不更新；1：建议更新；2：强烈建议；3：必须更新
					switch (owner.updateInfo.type) {
					case 0:
						if (!owner.background) {
							prompt = true;
						}
						break;
					case 1:
						update = true;
						break;
					case 2:
						update = true;
						prompt = true;
						break;
					case 3:
						owner.forceUpdate = true;
						update = true;
						prompt = true;
						break;
					default:
						break;
					}

					if (update) {
						if (owner.silent) {
							owner.showUpdateDialog();
						} else {
							if (prompt && !ignore) {
								owner.showUpdateDialog();
							}
						}
					} else if (prompt) {
						String versionName = VersionHelper.getVersionName(owner.context);
						StringBuffer sb = new StringBuffer();
						sb.append("已是最新版.");
						sb.append("\n当前版本：" + versionName);
						new AlertDialog.Builder(owner.context)
								.setTitle(owner.context.getString(R.string.software_update))
								.setMessage(sb.toString())
								.setPositiveButton(owner.context.getString(R.string.ok), null).create().show();
					} else {
						if (owner.manualCheck) {
							Toast.makeText(owner.context, "已是最新版", Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// A null result means the check failed; the toast appears only outside
					// background mode.
					if (!owner.background) {
						AppUtils.showToast(owner.context, owner.context.getString(R.string.apk_update_failure), Toast.LENGTH_LONG);
					}
				}
				// Runs after every check result, null or not.
				owner.promptWebDownload();
			} else if (123 == msg.what) {
				// 更新进度
				logger.debug("loaded progress:" + msg.arg1);
				int loaded = msg.arg1;
				// arg1 is clamped to totalSize, which is in KB, so the bar never passes its
				// maximum.
				if (loaded > owner.totalSize) {
					loaded = owner.totalSize;
				}
				// The "x/yKB" format is applied only on API 11 and above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					owner.updateDialog.setProgressFormat("%1d/%2dKB");
				}
				owner.updateDialog.setProgress(loaded);
			} else if (3 == msg.what) {
				// 初始化长度
				logger.debug("total len:" + msg.arg1 / 1024);
				// Bytes become KB by integer division: 5,300,000 bytes gives 5175.
				owner.totalSize = msg.arg1 / 1024;
				owner.updateDialog.setMax(owner.totalSize);
			} else if (2 == msg.what) {
				if (owner.updateDialog != null) {
					owner.updateDialog.dismiss();
				}
				// 提醒安装
				Context context = owner.context;
				// On success the installer is opened on the downloaded file and the app exits; a
				// missing file shows a failure toast instead, and startActivity errors are only
				// printed.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
					File file = owner.getApkFile("kankan.apk");
					if (file.exists()) {
						intent.setDataAndType(Uri.fromFile(file),
								"application/vnd.android.package-archive");
						context.startActivity(intent);
						owner.exitApp();
					} else {
						AppUtils.showToast(owner.context, owner.context.getString(R.string.widget_updatefailed), Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (4 == msg.what) {
				// 出错
				if (owner.updateDialog != null) {
					owner.updateDialog.dismiss();
				}
				AppUtils.showToast(owner.context, owner.context.getString(R.string.widget_updatefailed), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * The field is cleared only when the dialog was showing.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 提示网页下载推送
	 */
	private void promptWebDownload() {
		// The static flag is set by showUpdateDialog, so this prompt is skipped in any process
		// that has shown an update dialog.
		if (dialogShowing) {
			return;
		}
		// The dialog needs AppUtils' consent, a device with the telephony feature, and the listed
		// package missing from the installed list.
		if (AppUtils.shouldPromptWebDownload(context)) {
			PackageManager pm = context.getPackageManager();
			PackageManager manager = context.getPackageManager();
			List<PackageInfo> infos = manager.getInstalledPackages(0);
			boolean install = false;
			for (int j = 0; j < infos.size(); j++) {
				String packageName = infos.get(j).packageName;
				if (packageName.equals("com.cyvolio.kankan")) {
					install = true;
				}
			}
			if (!install && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				MessageDialog dialog = new MessageDialog(context);
				dialog.setTitleText(context.getString(R.string.tip));
				dialog.setMessageText(context.getString(R.string.device_tip));
				dialog.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://m.videoapp.example/download.html"));
								context.startActivity(intent);
								// Both buttons record the prompt, so AppUtils can stop it from
								// repeating.
								AppUtils.markWebDownloadPrompted(context);
							}
						});
				dialog.setNegativeButton(
						context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppUtils.markWebDownloadPrompted(context);
							}
						});
				dialog.show();
			}
		}
	}

	/**
	 * 手动检查时提示已是最新版
	 */
	private boolean manualCheck = false;

	/**
	 * The flag is never cleared here, so the "already latest" toast shows for every later check
	 * with no update.
	 */
	public void markManualCheck() {
		manualCheck = true;
	}

	/**
	 * 检测新版
	 */
	public void checkForUpdate(boolean silent) {
		// The background flag is reset on each call, and silent is stored per call.
		background = true;
		this.silent = silent;

		if (!background) {// 前台下显示加载
			String title = context.getString(R.string.progress_tips);
			String message = context.getString(R.string.getting_update_info);
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIndeterminate(false);
			dialog.setOnKeyListener(keyListener);
			progressDialog = dialog;
			progressDialog.show();
		}

		// A new task is started on each call; the old reference is replaced without being
		// cancelled.
		UpdateInfoTask task = new UpdateInfoTask(context, handler);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		checkTask = task;
	}

	/**
	 * 取消所有的异步任务
	 */
	public void cancelAll() {
		if (checkTask != null) {
			// cancel(true) makes DownloadTask run onCancelled, which marks its state cancelled;
			// removing queued messages drops any result already posted.
			checkTask.cancel(true);
			checkTask = null;
		}
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	/**
	 * The message lists numbered changes after the version: changes {"a","b"} append "\n1.a\n2.b".
	 * The ignore button appears only when neither silent nor forced, and forced mode labels the
	 * negative button Quit.
	 */
	private void showUpdateDialog() {
		if (updateInfo != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(context.getString(R.string.get_new_version)
					+ updateInfo.latestVersion);
			if (updateInfo.changes != null && updateInfo.changes.length > 0) {
				for (int i = 0; i < updateInfo.changes.length; i++) {
					sb.append("\n" + (i + 1) + "." + updateInfo.changes[i]);
				}
			}
			dialogShowing = true;
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitleText(context.getString(R.string.software_update));
			dialog.setMessageText(sb.toString());
			dialog.setPositiveButton(context.getString(R.string.update), buttonListener);
			if (!silent && !forceUpdate) {
				dialog.setNeutralButton(context.getString(R.string.ignore), buttonListener);
			}
			dialog.setNegativeButton(forceUpdate ? context.getString(R.string.quit)
					: context.getString(R.string.cancel), buttonListener);
			dialog.setOnKeyListener(keyListener);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
    /**
     * The context must be an Activity or the cast throws; the Activity is finished and
     * Application.onTerminate is called directly.
     */
    private void exitApp() {
        Activity act = (Activity)context;
        act.finish();
        act.getApplication().onTerminate();
    }  
}

/*
 * Fetches update info off the main thread, sending the app's version name and the Android release
 * string to DataProxy. The result, which may be null, goes to the handler as message 1 in obj,
 * unless the task was cancelled or no handler was given.
 */
package com.alnolia.tv.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.UpdateInfo;

/**
 * 升级信息获取
 */
public class UpdateInfoTask extends AsyncTask<Void, Integer, UpdateInfo> {
  public static final Logger logger = Logger.getLogger(UpdateInfoTask.class);

  private Context context;

  private Handler handler;
  
  @Override
  protected UpdateInfo doInBackground(Void... params) {
    String version = VersionHelper.getVersionName(context);
    String systemVer = Build.VERSION.RELEASE;
    return DataProxy.getInstance().getUpdateInfo(version, systemVer);
  }
  
  @Override
  protected void onPostExecute(UpdateInfo result) {
    // The isCancelled check keeps a result from arriving after cancelAll.
    if (!isCancelled() && handler != null) {
      Message msg = handler.obtainMessage(1, result);
      handler.sendMessage(msg);
    }
  }
  
  public UpdateInfoTask(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

}

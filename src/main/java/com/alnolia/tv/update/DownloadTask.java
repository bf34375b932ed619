/*
 * Downloads one URL into a target file on a background thread and reports to a Handler. Message 3
 * carries the remote length in bytes in arg1 and message 4 signals failure. After a run that did
 * not fail, message 2 signals completion, or message 5 if the shared state was marked cancelled.
 * The actual copy is done by AppUtils.saveToFile, which is given the handler and the
 * DownloadState. cancelDownload and onCancelled both write that state.
 */
package com.alnolia.tv.update;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.EpisodeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadTask extends AsyncTask<String, Integer, Void> {
  private Handler handler;
  /**
   * Set in download on the worker thread and read in onPostExecute; when true, message 4 has
   * already been sent and onPostExecute sends nothing.
   */
  private boolean failed;
  private File target;
  /**
   * Shared with saveToFile; cancelDownload writes it from the caller's thread while the copy runs.
   */
  private DownloadState state = new DownloadState();

  @Override
  protected Void doInBackground(String... params) {
    return download(params);
  }

  @Override
  protected void onPostExecute(Void result) {
    if (handler != null && !failed) {
      if (state.state == DownloadState.STATE_CANCELLED) {
        handler.sendEmptyMessage(5);
      } else {
        handler.sendEmptyMessage(2);
      }
    }
  }
  
  public DownloadTask(Handler handler, File target) {
    this.handler = handler;
    failed = false;
    this.target = target;
  }
  
  private Void download(String... params) {
    // Returning here leaves failed false, so onPostExecute still sends message 2.
    if (params == null) {
      return null;
    }
    String url = null;
    if (params.length > 0) {
      url = params[0];
    }
    InputStream is = null;
    try {
      // The length is narrowed to int. A length of 0 sends no message 3, so the receiver never
      // learns the size.
      int total = (int)EpisodeUtil.getRemoteLength(url);
      if (0 != total) {
        if (null != handler) {
          Message msgLen = handler.obtainMessage(3);
          msgLen.arg1 = total; // 注意以byte为单位
          handler.sendMessage(msgLen);
        }
      }
      is = EpisodeUtil.openStream(url);
      if (is != null) {
        // Any earlier file is removed before writing.
        if (target.exists()) {
          target.delete();
        }
        AppUtils.saveToFile(is, target, handler, state);
      } else {
        failed = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      failed = true;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    // Sent from the worker thread; the Handler delivers it on its own looper.
    if (failed && handler != null) {
      handler.sendEmptyMessage(4);
    }
    return null;
  }  
  
  /**
   * After cancel(true), AsyncTask calls this instead of onPostExecute, so no message 2 or 5 is
   * sent; the state change is what the running copy can see.
   */
  @Override
  protected void onCancelled() {
    super.onCancelled();
    state.state = DownloadState.STATE_CANCELLED;
  }

  public void cancelDownload() {
    state.state = DownloadState.STATE_CANCELLED;
  }
}

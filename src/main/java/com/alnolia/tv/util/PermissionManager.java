/*
 * Decides whether the device's public IP lies outside the country by chaining two background HTTP
 * requests. checkIpLocation loads the first endpoint. Its callback treats a body holding only the
 * kkarea = 1 assignment as domestic and stops; otherwise it loads the second endpoint. That second
 * callback sets overseas when the body lacks value="cn". isDenied reads the flag, which is false
 * until the second request ends with that result.
 */
package com.alnolia.tv.util;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.URLLoader;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据IP判断当前是否在境外的管理器。
 *
 */
public class PermissionManager {
    private static final Logger LOG = Logger.getLogger(PermissionManager.class);

    private static final String GEO_API_URL = "http://geo.example/country/ip.js";
    private static final String STATUS_API_URL = "http://ip.example/tbl/get_status_xml.php";

    /**
     * The instance is created eagerly. release sets it to null, so getInstance returns null
     * afterwards.
     */
    private static PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    /**
     * This flag is only ever set to true, so a later check cannot clear it; empty responses leave
     * it unchanged.
     */
    private boolean overseas = false;
    private LoadTask loadTask;

    public final void release() {
        cancelLoad();
        instance = null;
    }

    /**
     * 检查当前IP所在地区，结果由{@link #isDenied()}获取。
     */
    public final void checkIpLocation() {
        startLoad(GEO_API_URL);
    }

    private void startLoad(String url) {
        // Cancelling first keeps at most one request in flight. A superseded task's result is
        // dropped by the isCancelled test in onPostExecute.
        cancelLoad();
        loadTask = new LoadTask(callback);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTask.execute(new String[] {
                url
            });
        } else {
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool
            // executor keeps this request from waiting behind other AsyncTasks.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
                url
            });
        }
    }

    public final boolean isDenied() {
        return overseas;
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private LoadCallback callback = new LoadCallback() {

        @Override
        public final void onLoaded(String json, String url) {
            LOG.debugFormat("load ip info completed. url={}", url);
            if (!TextUtils.isEmpty(json)) {
                if (url.equals(GEO_API_URL)) { // response: var kkarea = 1;
                    // Without MULTILINE, ^ and $ anchor the whole body. Whitespace and newlines
                    // around the assignment are allowed, but any other text fails the match and
                    // triggers the second request.
                    String pattern = "^\\s*var\\s*kkarea\\s*=\\s*1\\s*;\\s*$";
                    Pattern r = Pattern
                            .compile(pattern);
                    Matcher m = r.matcher(json);
                    // 匹配结果是非国内的
                    if (!m.find()) {
                        startLoad(STATUS_API_URL);
                    }

                } else if (url.equals(STATUS_API_URL)) {
                    // 返回内容不含value="cn"时视为境外
                    String _json = json.toLowerCase(Locale.US);
                    if (!_json.contains("value=\"cn\"")) {
                        overseas = true;
                    }
                }
            }
        }
    };

    /**
     * 获取数据加载完成后的回调接口。
     */
    private interface LoadCallback {
        /**
         * 数据加载完后被调用
         */
        void onLoaded(String jsonData, String url);
    }

    /**
     * 在后台加载指定地址内容的任务。
     *
     */
    private static final class LoadTask extends AsyncTask<String, Integer, String> {
        private LoadCallback callback;
        private String url;

        public LoadTask(LoadCallback cb) {
            callback = cb;
        }

        @Override
        protected String doInBackground(String... urls) {
            if (urls == null || urls.length == 0) {
                throw new IllegalArgumentException("url can't be null.");
            }
            // The url is kept on the task so that onPostExecute can tell the callback which
            // endpoint answered.
            this.url = urls[0];
            return new URLLoader().load(url);
        }

        @Override
        protected final void onPostExecute(String result) {
            // This runs on the main thread, and a cancelled task never reports.
            if (!isCancelled() && callback != null) {
                callback.onLoaded(result, url);
            }
        }
    }
}

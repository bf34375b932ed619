/*
 * Runs record sync work for the UI. Each public call builds OnlineRecordRequest objects, and
 * executeTask runs them against OnlineRecordApi on AsyncTask's thread pool, delivering the
 * response to a SyncCallback on the main thread. syncRecords chains a CONF request, then PAGE
 * requests one page at a time while collecting the records, and finally hands them to
 * SaveRecordsTask, which replaces the local online copies and calls back onSyncFinished. A
 * per-type flag held by the singleton stops a second sync of the same type until onSyncFinished
 * clears it. After a successful sync or clearOnline, a broadcast tells listeners that records of
 * that type were reloaded.
 */
package com.alnolia.tv.onlinerecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alnolia.data.local.BaseRecord;
import com.alnolia.data.local.FavoriteRecord;
import com.alnolia.data.local.FavoriteRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.data.onlinerecord.OnlineRecordResponse;
import com.alnolia.tv.data.onlinerecord.OnlineRecords;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordSource;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordType;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.ReportAction;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RequestType;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.util.Logger;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class RecordSyncManager {
    private static final Logger log = Logger.getLogger(RecordSyncManager.class.getName());

    private static RecordSyncManager instance;

    private final OnlineRecordApi api;
    /**
     * Indexed by RecordType.ordinal() and sized from values() in the constructor; true while a
     * syncRecords run for that type is in progress.
     */
    private boolean[] syncing;

    private RecordSyncManager() {
        syncing = new boolean[RecordType.values().length];
        api = new OnlineRecordApi();
    }

    /**
     * Creates the single instance lazily; the method is synchronized so two threads cannot each
     * create one.
     */
    public static synchronized RecordSyncManager getInstance() {
        if (instance == null) {
            instance = new RecordSyncManager();
        }
        return instance;
    }

    /**
     * 删除播放记录/收藏
     */
    public final void deleteRecords(final Context context, final List<? extends BaseRecord> records, SyncCallback callback) {
        // An empty list does nothing, and the callback is then never called. The record type comes
        // from the first element only, so a list that mixes kinds is sent with the first element's
        // type.
        if (records.size() > 0) {
            RecordType type = null;
            BaseRecord record = records.get(0);
            if (record instanceof PlayRecord) {
                type = RecordType.PLAY_RECORD;
            } else if (record instanceof FavoriteRecord) {
                type = RecordType.FAVORITE_RECORD;
            }

            // generate requests
            int count = records.size();
            OnlineRecordRequest[] requests = new OnlineRecordRequest[count];
            int index = 0;
            for (BaseRecord record2 : records) {
                OnlineRecordRequest req = new OnlineRecordRequest();
                req.recordType = type;
                req.operation = RequestType.DELETE;
                // Each request gets a fresh PlayRecord carrying only movieid and subid, whatever
                // the record type, because those two fields are all the DELETE call sends for a
                // record.
                req.record = new PlayRecord();
                req.record.movieid = record2.movieid;
                req.record.subid = record2.subid;
                requests[index++] = req;
            }

            // All requests go to a single task, which sends them one by one and reports only the
            // last response.
            executeTask(context, callback, requests);
        }
    }

    /**
     * No record is set, so only the common parameters are sent.
     */
    public final void clearRecords(Context context, RecordType type, SyncCallback callback) {
        OnlineRecordRequest request = new OnlineRecordRequest();
        request.operation = RequestType.CLEAR;
        request.recordType = type;
        executeTask(context, callback, request);
    }

    public final void queryPage(Context context, RecordType recordType, int pageIndex, SyncCallback callback) {
        OnlineRecordRequest request = new OnlineRecordRequest();
        // Fixed page size of 40, the same as the initial capacity of the list in syncRecords.
        request.pageSize = 40;
        request.pageIndex = pageIndex;
        request.operation = RequestType.PAGE;
        request.recordType = recordType;
        executeTask(context, callback, request);
    }

    public final void reportRecord(Context context, RecordType recordType, BaseRecord record, ReportAction action, RecordSource source,
            SyncCallback callback) {
        OnlineRecordRequest request = new OnlineRecordRequest();
        request.operation = RequestType.REPORT;
        request.record = record;
        request.action = action;
        request.source = source;
        // For online records, charge is derived from productid: productid 12 gives charge 1, and 0
        // or less gives 0. This writes into the caller's record object. Local records keep their
        // charge as it is.
        switch (source) {
            case ONLINE:
                request.record.charge = record.productid > 0 ? 1 : 0;
                break;
        }

        request.recordType = recordType;
        executeTask(context, callback, request);
    }

    @SuppressLint("InlinedApi")
    private void executeTask(final Context context, final SyncCallback callback, OnlineRecordRequest... requests) {
        if (requests == null || requests.length == 0) {
            return;
        }

        final RequestType requestType = requests[0].operation;
        if (!LoginManager.getInstance().isLoggedIn()) {
            // logged out (perhaps while a sync was on its way): answered at once, without a response
            if (callback != null) {
                callback.onResponse(requestType, null);
            }
            return;
        }

        // Uses the thread pool instead of the serial default executor, so play and favorite tasks
        // can run in parallel.
        new AsyncTask<OnlineRecordRequest, Void, OnlineRecordResponse>() {
            @Override
            protected final void onPreExecute() {
            }

            @Override
            protected final OnlineRecordResponse doInBackground(OnlineRecordRequest... requests) {
                OnlineRecordResponse result = null;
                if (requests != null && requests.length != 0) {
                    OnlineRecordRequest request = requests[0];
                    try {
                        switch (requestType) {
                            case PAGE:
                                result = api.fetchRecords(context, request);
                                break;
                            case CLEAR:
                                result = api.fetchRecordIds(context, request);
                                break;
                            case DELETE:
                                for (OnlineRecordRequest req : requests) {
                                    result = api.queryRecord(context, req);
                                }
                                break;
                            case REPORT:
                                result = api.reportRecord(context, request);
                                break;
                            case CONF:
                                // The result is an OnlineRecordConfig, which the sync callback's
                                // CONF branch only tests for null.
                                result = api.fetchConfig(context, request);
                                break;
                        }
                    } catch (Exception e) {
                        // Any exception from the API, such as a Gson parse error, is logged and
                        // leaves a null result, the same as a network failure.
                        log.debug(e.toString());
                    }
                    return result;
                } else {
                    return result;
                }
            }

            // Runs on the main thread; a cancelled task drops its result and never calls the
            // callback.
            protected final void onPostExecute(OnlineRecordResponse response) {
                if (callback != null) {
                    if (!isCancelled()) {
                        callback.onResponse(requestType, response);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
    }

    public interface SyncCallback {

        public void onResponse(RequestType type, OnlineRecordResponse response);
    }

    /* package */void onSyncFinished(Context context, RecordType recordType, int syncResult, boolean showToast) {
        log.info(recordType + " recordsSyncFinished:" + syncResult);
        if (context != null) {
            if (showToast) {
                int resId = 0;
                if (syncResult == 0) {
                    resId = recordType == RecordType.PLAY_RECORD ? R.string.play_record_is_loaded : R.string.favorite_record_is_loaded;
                } else {
                    resId = recordType == RecordType.PLAY_RECORD ? R.string.play_record_sync_failed : R.string.favorite_record_sync_failed;
                }
                Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
            }

            // Broadcast only on success, so listeners reload after SaveRecordsTask has written the
            // records.
            if (syncResult == 0) {
                sendSyncBroadcast(context, recordType);
            }

            setSyncing(recordType, false);
        }
    }

    /**
     * Starts both types without toasts. Each runs on its own and is skipped if a sync of that type
     * is already running.
     */
    public final void syncAll(Context context) {
        syncRecords(context, RecordType.PLAY_RECORD, false);
        syncRecords(context, RecordType.FAVORITE_RECORD, false);
    }

    public final void syncRecords(final Context context, final RecordType recordType, final boolean showToast) {
        // A call for a type already in progress is dropped with a warning, and no toast or result
        // follows for it.
        if (syncing[recordType.ordinal()]) {
            log.warn(recordType.name() + " being synced, don't sync again");
            return;
        }

        setSyncing(recordType, true);
        SyncCallback callback = new SyncCallback() {
            // The anonymous callback keeps the collected records and the next page index across
            // responses, so each sync run has its own paging state.
            List<BaseRecord> syncedRecords = new ArrayList<BaseRecord>(40);
            private int pageIndex = 0;

            @Override
            public final void onResponse(RequestType requestType, final OnlineRecordResponse response) {
                switch (requestType) {
                    case CONF:
                        // A null response still continues when the config was already requested
                        // earlier in this process, since fetchConfig then returns null without
                        // sending anything; buildRequest then uses the URL saved earlier, or the
                        // default one.
                        if (response != null || OnlineRecordApi.configRequested) {
                            queryPage(context, recordType, pageIndex, this);
                        } else {
                            log.warn("config query returns null");
                            onSyncFinished(context, recordType, 1, showToast);
                        }
                        break;
                    case PAGE:
                        if (response != null) {
                            // The cast holds because PAGE requests are served by fetchRecords.
                            OnlineRecords records = (OnlineRecords) response;
                            if (records != null && records.records != null) {
                                syncedRecords.addAll(records.records);
                            }
                            // A page index that differs from the server's is only logged; paging
                            // continues from the local counter.
                            if (pageIndex != records.pageindex) {
                                log.warn("PAGE ERROR: page=" + pageIndex + ", pageindex=" + records.pageindex);
                            }
                            // Paging stops when the incremented index reaches pagenum: with
                            // pagenum 3, pages 0, 1 and 2 are fetched and then the list is saved.
                            // With pagenum 0 or 1, only page 0 is fetched.
                            pageIndex++;
                            if (pageIndex < records.pagenum) {
                                queryPage(context, recordType, pageIndex, this);
                            } else if (syncedRecords == null) {
                                onSyncFinished(context, recordType, 3, showToast);
                            } else {
                                // Saving runs on the thread pool. When it is done, SaveRecordsTask
                                // calls onSyncFinished with 0, which clears the syncing flag.
                                new SaveRecordsTask(RecordSyncManager.this, recordType, context, showToast).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        syncedRecords);
                            }
                        } else {
                            log.warn("paged records query returns null at page" + pageIndex);
                            // A failed page discards the pages already collected, and nothing is
                            // saved locally.
                            onSyncFinished(context, recordType, 2, showToast);
                        }
                        break;
                }
            }
        };

        // The chain starts with CONF so fetchConfig can set the host before paging.
        OnlineRecordRequest preRequest = new OnlineRecordRequest();
        preRequest.operation = RequestType.CONF;
        preRequest.recordType = recordType;
        executeTask(context, callback, preRequest);
    }

    /**
     * Deletes the online-flagged play records and then the favorite records in the background.
     * After each delete it publishes progress, so the broadcast for that type is sent on the main
     * thread.
     */
    public final void clearOnline(final Context context) {
        new AsyncTask<Void, RecordType, Void>() {

            @Override
            protected final Void doInBackground(Void... params) {
                PlayRecordDao playRecordDao = new PlayRecordDao(context);
                playRecordDao.deleteAllOnline();
                publishProgress(RecordType.PLAY_RECORD);

                FavoriteRecordDao favoriteRecordDao = new FavoriteRecordDao(context);
                favoriteRecordDao.deleteAllOnline();
                publishProgress(RecordType.FAVORITE_RECORD);
                return null;
            }

            @Override
            protected final void onProgressUpdate(RecordType... values) {
                if (context == null || values == null || values.length <= 0) {
                    return;
                }
                RecordType type = values[0];
                sendSyncBroadcast(context, type);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void sendSyncBroadcast(Context context, RecordType type) {
        // Any type other than PLAY_RECORD maps to the favorite action.
        String action = (type == RecordType.PLAY_RECORD) ? "com.alnolia.tv.playrecord.loaded" : "com.alnolia.tv.favorite.loaded";
        context.sendBroadcast(new Intent(action));
    }

    private void setSyncing(RecordType type, boolean what) {
        syncing[type.ordinal()] = what;
    }
}

/*
 * Converts the list of records collected from all fetched pages into local form and stores it,
 * replacing the locally stored online records of that type. Times arrive in seconds and are
 * multiplied by 1000 to get milliseconds, each record is marked online, and derived fields such as
 * the movie type and poster URL are filled in. The delete and the saves run on a worker thread; on
 * completion, onSyncFinished is called on the main thread with result 0.
 */
package com.alnolia.tv.onlinerecord;

import android.content.Context;
import android.os.AsyncTask;

import com.alnolia.data.local.BaseRecord;
import com.alnolia.data.local.BaseRecordDao;
import com.alnolia.data.local.FavoriteRecord;
import com.alnolia.data.local.FavoriteRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.data.ChannelType;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordType;

import java.util.List;

final class SaveRecordsTask extends AsyncTask<List<BaseRecord>, Void, Void> {

    private final Context context;
    private final RecordType recordType;
    private final boolean showToast;
    final RecordSyncManager manager;

    SaveRecordsTask(RecordSyncManager manager, RecordType recordType, Context context, boolean showToast) {
        this.manager = manager;
        this.recordType = recordType;
        this.context = context;
        this.showToast = showToast;
    }

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final Void doInBackground(List<BaseRecord>... params) {
        List<BaseRecord> records = params[0];
        RecordType type = recordType;
        for (BaseRecord record : records) {
            record.isOnline = 1;
            // A chapter name of "全集" is stored as empty; any other name is kept as it is.
            record.chaptername = "全集".equals(record.chaptername) ? "" : record.chaptername;
            if (type == RecordType.PLAY_RECORD) {
                ((PlayRecord) record).playtime = ((PlayRecord) record).playtime * 1000;
            } else if (type == RecordType.FAVORITE_RECORD) {
                ((FavoriteRecord) record).storetime = ((FavoriteRecord) record).storetime * 1000;
            }
            // For example, a movietiming of 95 becomes 95000, the reverse of the division by 1000
            // in OnlineRecordApi.reportRecord.
            record.movietiming = record.movietiming * 1000;

            // 收藏的电影时常、播放时长，单位是秒，转化成毫秒s
            record.movielength = record.movielength * 1000;
            // type is derived first because getPosterUrl takes it as an argument.
            record.type = ChannelType.getMovieType(record.movietype);
            record.verbigposter = Movie.getPosterUrl(record.verbigposter, record.type);

            if (record.charge == 0) {
                // 非收费资源，productid是0
                record.productid = 0;
            }
        }

        BaseRecordDao dao = null;
        if (recordType == RecordType.PLAY_RECORD) {
            dao = new PlayRecordDao(context);
        } else if (recordType == RecordType.FAVORITE_RECORD) {
            dao = new FavoriteRecordDao(context);
        }
        // deleteAllOnline runs before the transaction begins; only the saves are inside it.
        dao.deleteAllOnline();
        dao.beginTransaction();
        for (BaseRecord record : records) {
            dao.save(record);
        }
        dao.setTransactionSuccessful();
        dao.endTransaction();
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        // Result 0 marks success, which leads to the toast, the loaded broadcast and the clearing
        // of the syncing flag.
        manager.onSyncFinished(context, recordType, 0, showToast);
    }
}

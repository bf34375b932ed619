package com.alnolia.data.local;

import android.content.Context;

import java.util.List;

/**
 * 播放纪录/收藏纪录表访问基类.
 * Each table holds the records of this device (isOnline=0) and, while a user is signed in, the
 * user's records from the records server (isOnline=1); every query reads one of the two sets.
 * Records are ordered newest first by the table's time column.
 */
public class BaseRecordDao<T extends BaseRecord> extends BaseDao<T> {

	private final String orderBy;

	public BaseRecordDao(Context context, Class<T> clazz, String timeColumn) {
		super(context, clazz);
		// The time column is backquoted; sorting by it descending puts the newest first.
		this.orderBy = "`" + timeColumn + "` DESC";
	}

	private static String online(boolean online) {
		// isOnline is bound as text; the column's INTEGER affinity makes "1" match 1.
		return online ? "1" : "0";
	}

	public List<T> getAllRecordsOrdered(boolean online) {
		return find("isOnline=?", new String[] { online(online) }, null, null, orderBy);
	}

	public void deleteByMovieId(int movieId, boolean online) {
		delete("movieid=? AND isOnline=?", new String[] { String.valueOf(movieId), online(online) });
	}

	public void deleteAllOnline() {
		delete("isOnline=?", new String[] { "1" });
	}

	/**
	 * Never null: without a stored record, a new one for the movie (isNewRecord() is true).
	 */
	public T getBaseRecord(int movieId, boolean online) {
		List<T> list = find("movieid=? AND isOnline=?", new String[] { String.valueOf(movieId), online(online) },
				null, null, orderBy);
		// If several rows exist for the movie, the newest is returned.
		return list.isEmpty() ? newRecord(movieId, online) : list.get(0);
	}

	public T getBaseRecord(int movieId, int episodeIndex, int partIndex, boolean online) {
		List<T> list = find("movieid=? AND `index`=? AND partindex=? AND isOnline=?", new String[] {
				String.valueOf(movieId), String.valueOf(episodeIndex), String.valueOf(partIndex), online(online) },
				null, null, orderBy);
		// A new record gets only movieid and isOnline; index and partindex keep their defaults (0
		// and -1), not the values asked for.
		return list.isEmpty() ? newRecord(movieId, online) : list.get(0);
	}

	private T newRecord(int movieId, boolean online) {
		try {
			T record = clazz.newInstance();
			record.movieid = movieId;
			record.isOnline = online ? 1 : 0;
			return record;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public long getCurrentTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Inserts a new record (its id is set) or updates the stored one.
	 */
	public T save(T record) {
		if (record.isNewRecord()) {
			// insert returns -1 on failure, which leaves the record new.
			record.id = insert(record);
		} else {
			update(record);
		}
		return record;
	}

	/**
	 * All three calls act on the shared writable database. Pair them as begin, then
	 * setTransactionSuccessful, then endTransaction in a finally.
	 */
	public void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		getDatabase().endTransaction();
	}
}

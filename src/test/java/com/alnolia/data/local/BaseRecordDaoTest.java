package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BaseRecordDaoTest extends DatabaseTestCase {

	private PlayRecord record(int movieId, int online, long playtime) {
		PlayRecord record = new PlayRecord();
		record.movieid = movieId;
		record.isOnline = online;
		record.playtime = playtime;
		record.devicetype = "tv";
		return record;
	}

	@Test
	public void onlineAndLocalRecordsAreKeptApart() {
		PlayRecordDao dao = new PlayRecordDao(app);
		dao.save(record(7, 0, 100));
		PlayRecord online = dao.save(record(7, 1, 200));
		online.movietiming = 3000;
		dao.save(online);

		assertEquals(1, dao.getAllRecordsOrdered(false).size());
		assertEquals(0, dao.getBaseRecord(7, false).movietiming);
		assertEquals(3000, dao.getBaseRecord(7, true).movietiming);
		assertEquals(1, dao.getBaseRecord(8, true).isOnline);

		dao.deleteByMovieId(7, true);
		assertTrue(dao.getBaseRecord(7, true).isNewRecord());
		assertFalse(dao.getBaseRecord(7, false).isNewRecord());
	}

	@Test
	public void syncReplacesTheOnlineRecordsOnlyAndSignOutClearsThem() {
		PlayRecordDao dao = new PlayRecordDao(app);
		dao.save(record(1, 0, 100));
		dao.save(record(2, 1, 100));
		// as SaveRecordsTask stores the pages fetched from the records server
		List<PlayRecord> fetched = new ArrayList<PlayRecord>();
		fetched.add(record(3, 1, 300000));
		fetched.add(record(4, 1, 400000));
		fetched.add(record(5, 1, 200000));
		dao.deleteAllOnline();
		dao.beginbeginTransaction();
		for (PlayRecord record : fetched) {
			dao.save(record);
		}
		dao.setTransactionSuccessful();
		dao.endTransaction();

		List<PlayRecord> online = dao.getAllRecordsOrdered(true);
		assertEquals(3, online.size());
		assertEquals(4, online.get(0).movieid);
		assertEquals(3, online.get(1).movieid);
		assertEquals(5, online.get(2).movieid);
		assertEquals(1, dao.getAllRecordsOrdered(false).size());

		// sign-out (RecordSyncManager.clearOnline)
		dao.deleteAllOnline();
		assertTrue(dao.getAllRecordsOrdered(true).isEmpty());
		assertEquals(1, dao.getAllRecordsOrdered(false).get(0).movieid);
	}
}

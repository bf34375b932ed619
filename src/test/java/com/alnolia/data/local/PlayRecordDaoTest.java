package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class PlayRecordDaoTest extends DatabaseTestCase {

	/** As PlayerActivity.savePlayRecord fills and saves the record of the movie being played. */
	private PlayRecord play(PlayRecordDao dao, int movieId, int episode, int timing, long playtime) {
		PlayRecord record = dao.getBaseRecord(movieId, false);
		record.index = episode;
		record.partindex = 0;
		record.movietitle = "movie " + movieId;
		record.type = 1;
		record.movietiming = timing;
		record.devicetype = "tv";
		record.productid = 0;
		record.movielength = 120000;
		record.playtime = playtime;
		record.subid = 500 + episode;
		record.isOnline = 0;
		record.verbigposter = "http://images.movie.example/" + movieId + ".jpg";
		record.resolution = "720P";
		return dao.save(record);
	}

	@Test
	public void playerSavesRestoresAndHistoryListsAndDeletes() {
		PlayRecordDao dao = new PlayRecordDao(app);
		assertTrue(dao.getBaseRecord(42, false).isNewRecord());
		assertEquals(42, dao.getBaseRecord(42, false).movieid);

		play(dao, 42, 1, 60000, dao.getCurrentTimestamp() - 1000);
		PlayRecord restored = dao.getBaseRecord(42, 1, 0, false);
		assertFalse(restored.isNewRecord());
		assertEquals(60000, restored.movietiming);
		assertEquals("movie 42", restored.movietitle);
		assertEquals("tv", restored.devicetype);
		assertEquals(501, restored.subid);
		assertFalse(restored.isFinished());
		assertTrue(dao.getBaseRecord(42, 2, 0, false).isNewRecord());

		// playing on to the end of the next episode updates the same row
		play(dao, 42, 2, 120000, dao.getCurrentTimestamp());
		play(dao, 7, 1, 1000, dao.getCurrentTimestamp() - 5000);
		List<PlayRecord> history = dao.getAllRecordsOrdered(false);
		assertEquals(2, history.size());
		assertEquals(42, history.get(0).movieid);
		assertEquals(2, history.get(0).index);
		assertTrue(history.get(0).isFinished());
		assertEquals(7, history.get(1).movieid);

		dao.deleteByMovieId(42, false);
		assertTrue(dao.getBaseRecord(42, false).isNewRecord());
		assertEquals(1, dao.getAllRecordsOrdered(false).size());
	}

	@Test
	public void detailPageResolvesThePartOfASyncedRecord() {
		PlayRecordDao dao = new PlayRecordDao(app);
		PlayRecord synced = new PlayRecord();
		synced.movieid = 9;
		synced.subid = 77;
		synced.devicetype = "phone";
		synced.isOnline = 1;
		dao.save(synced);
		PlayRecord record = dao.getBaseRecord(9, true);
		assertEquals(-1, record.partindex);
		record.index = 3;
		record.partindex = 1;
		assertEquals(1, dao.update(record));
		assertFalse(dao.getBaseRecord(9, 3, 1, true).isNewRecord());
	}
}

package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class FavoriteRecordDaoTest extends DatabaseTestCase {

	/** As the detail page's favourite button stores a movie (it sets no devicetype). */
	private void favourite(FavoriteRecordDao dao, int movieId, long storetime) {
		FavoriteRecord record = dao.getBaseRecord(movieId, false);
		assertTrue(record.isNewRecord());
		record.movietitle = "movie " + movieId;
		record.type = 2;
		record.productid = 0;
		record.verbigposter = "poster" + movieId;
		record.totalEpisodeCount = 40;
		record.episodeCount = 12;
		record.resolution = "1080P";
		record.storetime = storetime;
		record.isOnline = 0;
		record.charge = 0;
		dao.save(record);
	}

	@Test
	public void detailPageTogglesAndUserCenterShowsNewestFirst() {
		FavoriteRecordDao dao = new FavoriteRecordDao(app);
		favourite(dao, 5, dao.getCurrentTimestamp() - 60000);
		favourite(dao, 6, dao.getCurrentTimestamp());
		assertFalse(dao.getBaseRecord(5, false).isNewRecord());

		List<FavoriteRecord> favorites = dao.getAllRecordsOrdered(false);
		assertEquals(2, favorites.size());
		assertEquals("poster6", favorites.get(0).verbigposter);
		assertEquals(12, favorites.get(0).episodeCount);
		assertEquals(40, favorites.get(0).totalEpisodeCount);
		assertEquals("movie 5", favorites.get(1).movietitle);

		dao.deleteByMovieId(6, false);
		assertTrue(dao.getBaseRecord(6, false).isNewRecord());
		assertEquals(1, dao.getAllRecordsOrdered(false).size());
	}
}

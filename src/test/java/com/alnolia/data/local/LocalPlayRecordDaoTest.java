package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalPlayRecordDaoTest extends DatabaseTestCase {

	@Test
	public void playerSavesPositionOfAFileAndDownloadsFindAndDeleteIt() {
		String path = "/sdcard/kankantv/.movies/12_1_movie.mp4";
		LocalPlayRecordDao dao = new LocalPlayRecordDao(app);
		LocalPlayRecord record = dao.getLocalPlayRecord(path);
		assertTrue(record.isNewRecord());
		record.name = "movie";
		record.position = 30000;
		record.duration = 90000;
		dao.save(record);
		record.position = 90000;
		dao.save(record);

		LocalPlayRecord restored = dao.getLocalPlayRecord(path);
		assertFalse(restored.isNewRecord());
		assertEquals(record.id, restored.id);
		assertTrue(restored.isFinished());
		assertEquals("movie", dao.findByPath(path).name);
		assertEquals(1, dao.findAll().size());

		dao.deleteByPath(path);
		assertNull(dao.findByPath(path));
	}
}

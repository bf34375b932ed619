package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LiXianRecordDaoTest extends DatabaseTestCase {

	@Test
	public void cloudPlayPositionIsKeptPerUserAndFile() {
		LiXianRecordDao dao = new LiXianRecordDao(app);
		dao.updateRecord("1001", "GCID1", 5000);
		dao.updateRecord("1001", "GCID1", 65000);
		dao.updateRecord("1002", "GCID1", 7000);

		assertEquals(65000, dao.findRecordByUserIdGcid("1001", "GCID1").movietiming);
		assertEquals(7000, dao.findRecordByUserIdGcid("1002", "GCID1").movietiming);
		assertNull(dao.findRecordByUserIdGcid("1001", "GCID2"));
		assertEquals(2, dao.findAll().size());
	}
}

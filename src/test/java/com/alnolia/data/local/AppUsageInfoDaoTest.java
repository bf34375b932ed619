/*
 * Checks AppUsageInfoDao on a fresh database. Opening a package twice counts 2 opens and leaves it
 * unpinned. Pinning and unpinning work for a package that was never opened.
 */
package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUsageInfoDaoTest extends DatabaseTestCase {

	@Test
	public void appListCountsOpensAndPinsApps() {
		AppUsageInfoDao dao = new AppUsageInfoDao(app);
		assertTrue(dao.add1Open("com.example.tv"));
		assertTrue(dao.add1Open("com.example.tv"));
		assertEquals(2, dao.getOpenedTimes("com.example.tv"));
		assertFalse(dao.isTopped("com.example.tv"));

		assertTrue(dao.setAppTopped("com.example.game", true));
		assertTrue(dao.isTopped("com.example.game"));
		assertEquals(0, dao.getOpenedTimes("com.example.game"));
		assertTrue(dao.setAppTopped("com.example.game", false));
		assertFalse(dao.isTopped("com.example.game"));

		assertEquals(2, dao.findBy("packageName", "com.example.tv").openedTimes);
		// Each package touched, whether by opening or by pinning, has exactly one row.
		assertEquals(2, dao.findAll().size());
	}
}

package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class DownloadVideoInfoDaoTest extends DatabaseTestCase {

	@Test
	public void downloadGroupsKeepVideoInfoByPart() {
		DownloadVideoInfoDao dao = new DownloadVideoInfoDao(app);
		// as DownloadGroup.removeItems keeps an emptied group listed, then saveVideoInfo replaces it
		DownloadVideoInfo placeholder = new DownloadVideoInfo(-10001, 300, "", "film", 0, 1, 0, 0, 0, "", 1, 0);
		placeholder.poster = "p";
		placeholder.createdAt = 1234L;
		assertTrue(dao.insert(placeholder) > 0);
		DownloadVideoInfo info = new DownloadVideoInfo(900, 300, "snap", "film", 0, 1, 0, 2, 1, "ep 2", 10, 3);
		info.poster = "p";
		dao.insert(info);
		List<DownloadVideoInfo> infos = dao.findAll();
		assertEquals(1234L, infos.get(0).createdAt);
		assertTrue(infos.get(1).createdAt > 1234L);

		dao.delete("videoId=? AND partId<=?", new String[] { "300", "-10000" });
		infos = dao.findAll();
		assertEquals(1, infos.size());
		DownloadVideoInfo stored = infos.get(0);
		assertEquals(900, stored.partId);
		assertEquals(201, stored.getIndex());
		assertEquals("ep 2", stored.episodeName);

		dao.deleteBy("videoId", "300");
		assertTrue(dao.findAll().isEmpty());
	}

	@Test
	public void insertWithoutANotNullColumnFails() {
		DownloadVideoInfoDao dao = new DownloadVideoInfoDao(app);
		DownloadVideoInfo info = new DownloadVideoInfo(900, 300, "snap", "film", 0, 1, 0, 0, 0, "ep", 1, 1);
		assertEquals(-1, dao.insert(info));
		assertTrue(dao.findAll().isEmpty());
	}
}

/*
 * Checks UgcChannelRecordDao. A channel saved again under the same url replaces the stored one.
 * findAll lists channels in save order. deleteByUrl removes a channel, and the store keeps only
 * the newest 100.
 */
package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

public class UgcChannelRecordDaoTest extends DatabaseTestCase {

	private UgcChannelRecord channel(String url, String filters) {
		UgcChannelRecord record = new UgcChannelRecord();
		record.channel_type = "movie";
		record.url = url;
		record.filter_group = filters;
		record.bgColor = 1;
		return record;
	}

	@Test
	public void addedChannelsAreListedReplacedByUrlAndDeleted() {
		UgcChannelRecordDao dao = new UgcChannelRecordDao(app);
		dao.save(channel("http://list.example/movie/area_1", "Asia"));
		dao.save(channel("http://list.example/movie/year_2", "2012"));
		// Saving the same url again does not add a row; the replacement counts as newest, so it is
		// listed after the year channel.
		dao.save(channel("http://list.example/movie/area_1", "Asia again"));

		List<UgcChannelRecord> channels = dao.findAll();
		assertEquals(2, channels.size());
		assertEquals("2012", channels.get(0).filter_group);
		assertEquals("Asia again", channels.get(1).filter_group);
		// The replaced row keeps the values of the new save, including bgColor.
		assertEquals(1, channels.get(1).bgColor);

		dao.deleteByUrl("http://list.example/movie/year_2");
		assertNull(dao.findByUrl("http://list.example/movie/year_2"));
		assertEquals(1, dao.findAll().size());
	}

	@Test
	public void keepsAtMostTheNewestHundredChannels() {
		UgcChannelRecordDao dao = new UgcChannelRecordDao(app);
		// 101 saves with distinct urls, 0 to 100: the oldest (url 0) is dropped, so findAll starts
		// at f1 and last() is f100.
		for (int i = 0; i < 101; i++) {
			dao.save(channel("http://list.example/" + i, "f" + i));
		}
		List<UgcChannelRecord> channels = dao.findAll();
		assertEquals(100, channels.size());
		assertNull(dao.findByUrl("http://list.example/0"));
		assertEquals("f1", channels.get(0).filter_group);
		assertEquals("f100", dao.last().filter_group);
	}
}

/*
 * Checks CaptionListRecordDao. Captions are listed per file name. Saving a record found by scid
 * updates its row and returns that row's id. Saving a caption whose scid is already stored moves
 * that row to the new file instead of adding a row.
 */
package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class CaptionListRecordDaoTest extends DatabaseTestCase {

	/**
	 * A caption for the file, with its url, name and scid derived from scid and the language fixed
	 * to chs.
	 */
	private CaptionListRecord caption(String filename, String scid) {
		CaptionListRecord record = new CaptionListRecord();
		record.filename = filename;
		record.filepath = "";
		record.surl = "http://caption.example/" + scid + ".srt";
		record.sname = scid + ".srt";
		record.scid = scid;
		record.language = "chs";
		return record;
	}

	@Test
	public void captionListIsStoredPerFileAndMarkedByScid() {
		CaptionListRecordDao dao = new CaptionListRecordDao(app);
		long id = dao.saveCaptions(caption("a.mp4", "S1"));
		dao.saveCaptions(caption("a.mp4", "S2"));
		assertEquals(2, dao.getVideoCaptionByName("a.mp4").size());

		// the download thread marks the downloaded caption found by scid
		CaptionListRecord downloaded = dao.findBy("scid", "S1");
		downloaded.isDownloaded = 1;
		downloaded.isSelected = 1;
		assertEquals(id, dao.saveCaptions(downloaded));
		assertEquals(1, dao.findBy("scid", "S1").isSelected);

		// a list fetched for another file takes over the row of the same scid
		assertEquals(id, dao.saveCaptions(caption("b.mp4", "S1")));
		List<CaptionListRecord> b = dao.getVideoCaptionByName("b.mp4");
		assertEquals(1, b.size());
		assertEquals("S1", b.get(0).scid);
		// Two rows remain: S2 still belongs to a.mp4, and S1 has moved to b.mp4.
		assertEquals(2, dao.findAll().size());
	}
}

package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class KankanDatabaseHelperTest extends DatabaseTestCase {

	/** column name -> "TYPE notnull pk" */
	private Map<String, String> columns(String table) {
		// In a table_info row, column 1 is the name, 2 the declared type, 3 the notnull flag and 5
		// the primary-key position, so an integer primary key id reads "INTEGER 0 1".
		Map<String, String> columns = new HashMap<String, String>();
		Cursor c = db().rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			columns.put(c.getString(1), c.getString(2) + " " + c.getInt(3) + " " + c.getInt(5));
		}
		c.close();
		return columns;
	}

	@Test
	public void createsEveryTableFromTheDbFieldsOfItsClass() {
		String[] tables = { "CrashInfo", "PlayRecord", "LocalPlayRecord", "SearchKeyword", "SearchResult",
				"SearchRecord", "LocalVideo", "DownloadVideoInfo", "FavoriteRecord", "UgcChannelRecord",
				"LiXianRecord", "CaptionListRecord", "AppUsageInfo" };
		for (String table : tables) {
			Map<String, String> columns = columns(table);
			// Every listed table has id as an integer primary key and created_at as a nullable
			// integer.
			assertEquals(table, "INTEGER 0 1", columns.get("id"));
			assertEquals(table, "INTEGER 0 0", columns.get("created_at"));
		}
		Map<String, String> play = columns("PlayRecord");
		assertEquals("INTEGER 1 0", play.get("playtime"));
		assertEquals("TEXT 1 0", play.get("devicetype"));
		assertEquals("INTEGER 0 0", play.get("index"));
		assertEquals("TEXT 0 0", play.get("movietitle"));
		// A field of the record class with no column mapping gets no column.
		assertTrue(!play.containsKey("movietype"));
		// explicit names, and the field name where the name is empty
		assertEquals("INTEGER 1 0", columns("SearchResult").get("search_keyword_id"));
		assertEquals("INTEGER 0 0", columns("UgcChannelRecord").get("bg_color"));
		assertEquals("TEXT 0 0", columns("CrashInfo").get("log"));
		// Exactly six columns, counting id and created_at.
		assertEquals(6, columns("AppUsageInfo").size());
	}

	@Test
	public void upgradeFromVersion10RebuildsOnlyTheRecordTables() {
		PlayRecordDao plays = new PlayRecordDao(app);
		PlayRecord play = plays.getBaseRecord(1, false);
		play.devicetype = "tv";
		plays.save(play);
		LocalPlayRecordDao locals = new LocalPlayRecordDao(app);
		LocalPlayRecord local = locals.getLocalPlayRecord("/a.mp4");
		local.name = "a";
		locals.save(local);

		// onUpgrade is called directly on the open database. The saved play row is gone, so
		// getBaseRecord returns an unsaved record, while the local play row keeps its name.
		KankanDatabaseHelper.getInstance().onUpgrade(db(), 10, 11);
		assertTrue(plays.getBaseRecord(1, false).isNewRecord());
		assertEquals("a", locals.findByPath("/a.mp4").name);
	}
}

/*
 * Base class for the database tests. Before each test it closes any open KankanDatabaseHelper and
 * initialises a new one on the Robolectric application; after each test it closes it again.
 */
package com.alnolia.data.local;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Opens kankan.db as DebugConfig does at start and closes it after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class DatabaseTestCase {

	protected Application app;

	@Before
	public void openDatabase() {
		app = RuntimeEnvironment.getApplication();
		// An instance left open, for example by a test that ended before its After step, is closed
		// before init.
		if (KankanDatabaseHelper.getInstance() != null) {
			KankanDatabaseHelper.fini();
		}
		KankanDatabaseHelper.init(app);
	}

	@After
	public void closeDatabase() {
		KankanDatabaseHelper.fini();
	}

	/**
	 * Only valid between openDatabase and closeDatabase, since it uses the current helper
	 * instance.
	 */
	protected SQLiteDatabase db() {
		return KankanDatabaseHelper.getInstance().getWritableDatabase();
	}
}

/*
 * Owns the single SQLite helper for kankan.db and builds each table schema from the DbField
 * annotations of registered entity classes. init fills the static table list before constructing
 * the instance, so the onCreate that runs on first open sees every class. onUpgrade acts on the
 * old version alone, and close empties the search keyword and result tables before closing.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.data.local.DbField.DataType;
import com.alnolia.global.Globals;
import com.alnolia.tv.util.Logger;
import com.alnolia.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite数据库帮助类.
 * 统一管理软件中的SQLite数据库表.
 *
 */
public class KankanDatabaseHelper extends SQLiteOpenHelper {
	
	private static final Logger LOG = Logger.getLogger(KankanDatabaseHelper.class);
	
	/** 数据库版本号 */
	private static final int DATABASE_VERSION = 11;
	/** 数据库名 */
	private static final String DATABASE_NAME = "kankan.db";
	/** 单例实例 */
	private static KankanDatabaseHelper sInstance = null;
	
	/** 数据库中记录的类 */
	private static List<Class<? extends BaseInfo>> mTables = new ArrayList<Class<? extends BaseInfo>>();

	/**
	 * 实例初始化.
	 * @param context 上下文
	 */
	public static void init(Context context) {
		// getInstance returns null until this runs. Registration comes before construction because
		// onCreate builds its tables from mTables.
		assert(sInstance == null);
		LOG.info("init.");
		registerDatabaseTable(CrashInfo.class);
		registerDatabaseTable(PlayRecord.class);
		registerDatabaseTable(LocalPlayRecord.class);
		registerDatabaseTable(SearchKeyword.class);
		registerDatabaseTable(SearchResult.class);
		registerDatabaseTable(SearchRecord.class);
		registerDatabaseTable(LocalVideo.class);
		registerDatabaseTable(DownloadVideoInfo.class);
		registerDatabaseTable(FavoriteRecord.class);
		registerDatabaseTable(UgcChannelRecord.class);
		registerDatabaseTable(LiXianRecord.class);
		registerDatabaseTable(CaptionListRecord.class);
		registerDatabaseTable(AppUsageInfo.class);
		sInstance = new KankanDatabaseHelper(context);
	}
	
	/**
	 * 实例销毁.
	 */
	public static void fini() {
		LOG.info("fini.");
		// Requires a prior init, since sInstance is used without a null check.
		sInstance.close();
		sInstance = null;
	}
	
	/**
	 * 获取当前的实例.
	 */
	public static KankanDatabaseHelper getInstance() {
		return sInstance;
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// 清空搜索关键字表和搜索结果表
		SQLiteDatabase db = this.getWritableDatabase();
		// Dropping before creating is what clears the rows. createTable uses IF NOT EXISTS, so on
		// its own it would keep the old table and its data.
		dropTable(db, SearchKeyword.class);
		dropTable(db, SearchResult.class);
		createTable(db, SearchKeyword.class);
		createTable(db, SearchResult.class);
		db.close();
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LOG.debug("onCreate.");
		// Set only on a fresh database; an upgraded one never reaches this.
		Globals.databaseCreated = true;
		createTables(db);
	}

	/** {@inheritDoc} */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.debug("onUpgrade. {} => {}", oldVersion, newVersion);
		// Every CREATE uses IF NOT EXISTS, so repeating a step is harmless. From version 6, for
		// example, the play and favorite tables are rebuilt and the offline, caption list and app
		// usage tables are created, while the channel table is left alone.
		if (oldVersion <= 5) {
			createTable(db, UgcChannelRecord.class);
		}
		if (oldVersion <= 10) {
			updateRecords(db);
		}
		if (oldVersion <= 7) {
			createTable(db, LiXianRecord.class);
		}
		if (oldVersion <= 8) {
			createTable(db, CaptionListRecord.class);
		}
		if (oldVersion <= 10) {
			createTable(db, AppUsageInfo.class);
		}
	}

	/**
	 * 清空播放记录表和收藏记录表并重新创建.
	 * @param db sqlite database
	 */
	private void updateRecords(SQLiteDatabase db) {
		// Recreating the tables picks up the current DbField columns; all stored play and favorite
		// rows are lost.
		dropTable(db, PlayRecord.class);
		dropTable(db, FavoriteRecord.class);
		createTable(db, PlayRecord.class);
		createTable(db, FavoriteRecord.class);
	}
	
	private static void registerDatabaseTable(Class<? extends BaseInfo> clazz) {
		LOG.debug("register {}.", clazz.getName());
		// Keeps the list free of duplicates, so a repeated init still creates each table once.
		if (!mTables.contains(clazz)) {
			mTables.add(clazz);
		}
	}
	
	private KankanDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		LOG.trace("construction. database.version={}", DATABASE_VERSION);
	}
	
	private void dropTable(SQLiteDatabase db, Class<? extends BaseInfo> clazz) {
		dropTable(db, BaseInfo.getTableName(clazz));
	}
	
	private void dropTable(SQLiteDatabase db, String tableName) {
		String sql = "DROP TABLE IF EXISTS " + tableName;
		db.execSQL(sql);
	}
	
	private void createTable(SQLiteDatabase db, Class<? extends BaseInfo> clazz) {
		StringBuffer sbuffer = new StringBuffer();
		sbuffer.append("CREATE TABLE IF NOT EXISTS " + BaseInfo.getTableName(clazz) + " ( ");

		// getFields returns public fields, inherited ones included, in no guaranteed order; fields
		// without DbField are skipped.
		Field[] fields = clazz.getFields();
		if (fields != null && fields.length > 0) {
			int size = fields.length;
			for (int i = 0; i < size; i++) {
				Field field = fields[i];
				if (field == null) {
					continue;
				}
				
				DbField dbField = field.getAnnotation(DbField.class);
				if (dbField == null) {
					continue;
				}
				
				String name = dbField.name();
				DataType type = dbField.type();
				
				if (StringUtils.isEmpty(name)) {
					name = field.getName();
				}
				
				// For DownloadVideoInfo.partId this emits `partId` INTEGER NOT NULL followed by a
				// comma.
				sbuffer.append("`" + name + "` " + type.toString() + " ");
				if (!dbField.isNull()) {
					sbuffer.append("NOT NULL ");
				}
				if (dbField.isPrimaryKey()) {
					sbuffer.append("PRIMARY KEY ");
				}
				if (dbField.isAutoIncrement()) {
					sbuffer.append("autoincrement");
				}
				sbuffer.append(",");
			}
		}

		// Removes the comma left after the last column definition.
		sbuffer.deleteCharAt(sbuffer.length() - 1);
		sbuffer.append(" )");
		
		String sql = sbuffer.toString();
		LOG.debug("create table. sql={}", sql);
		db.execSQL(sql);
	}
	
	private void createTables(SQLiteDatabase db) {
		for (Class<? extends BaseInfo> clazz : mTables) {
			createTable(db, clazz);
		};
	}
}

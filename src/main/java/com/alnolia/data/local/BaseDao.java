/*
 * Maps each public @DbField field of T, inherited ones included, to a table column, and reads and
 * writes rows through that map. Reads go through query, which turns each cursor row into a new T
 * with fromCursor. Writes build ContentValues with toValues, which leaves out the id column.
 * Insert and update set the time fields first. Insert then drops the oldest rows when maxRows is
 * set.
 */
package com.alnolia.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库表访问基类.
 * Maps the public @DbField fields of T to the columns of its table (named as createTable names
 * them) and stores, finds and deletes rows of that table.
 */
public class BaseDao<T extends BaseInfo> {

	protected final Class<T> clazz;
	protected final String tableName;
	/** At most this many rows are kept (the newest); 0 keeps all. */
	private final int maxRows;
	/**
	 * Kept in step with columns: the field at index i is stored in the column at index i.
	 */
	private final List<Field> fields = new ArrayList<Field>();
	private final List<String> columns = new ArrayList<String>();

	public BaseDao(Context context, Class<T> clazz) {
		this(context, clazz, 0);
	}

	public BaseDao(Context context, Class<T> clazz, int maxRows) {
		this.clazz = clazz;
		this.tableName = BaseInfo.getTableName(clazz);
		this.maxRows = maxRows;
		// getFields also returns BaseInfo's public fields, so id, created_at and updated_at are
		// mapped for every table.
		for (Field field : clazz.getFields()) {
			DbField dbField = field.getAnnotation(DbField.class);
			if (dbField != null) {
				fields.add(field);
				// An empty name falls back to the field name: createdAt maps to created_at, while
				// movieid stays movieid.
				columns.add(dbField.name().length() > 0 ? dbField.name() : field.getName());
			}
		}
	}

	protected SQLiteDatabase getDatabase() {
		return KankanDatabaseHelper.getInstance().getWritableDatabase();
	}

	public T findBy(String column, String value) {
		return findBy(new String[] { column }, new String[] { value });
	}

	public T findBy(String[] columns, String[] values) {
		// With limit "1" only the first matching row is read, and null is returned when none
		// match.
		List<T> list = query(where(columns), values, null, null, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public List<T> findListBy(String column, String value) {
		return find(where(new String[] { column }), new String[] { value }, null, null, null);
	}

	public List<T> findAll() {
		return find(null, null, null, null, null);
	}

	public List<T> find(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return query(selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public T last() {
		// The highest id is the last row inserted.
		List<T> list = query(null, null, null, null, "id DESC", "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public long insert(T info) {
		return insert(info, null);
	}

	/**
	 * @return the new row id, -1 on failure
	 */
	public long insert(T info, SQLiteDatabase database) {
		SQLiteDatabase db = database != null ? database : getDatabase();
		long now = System.currentTimeMillis();
		// A createdAt already set is kept, but updatedAt is always reset to now.
		if (info.createdAt == 0) {
			info.createdAt = now;
		}
		info.updatedAt = now;
		long id = db.insert(tableName, null, toValues(info));
		// Trims only after a successful insert and keeps the maxRows highest ids: with maxRows 3
		// and ids 1 to 4 stored, row 1 is deleted.
		if (id != -1 && maxRows > 0) {
			db.delete(tableName, "id NOT IN (SELECT id FROM " + tableName + " ORDER BY id DESC LIMIT ?)",
					new String[] { String.valueOf(maxRows) });
		}
		return id;
	}

	/**
	 * Updates the row with the record's id.
	 * @return the number of rows changed
	 */
	public int update(T info) {
		info.updatedAt = System.currentTimeMillis();
		// Matches on id alone; a record never stored (id 0) changes no row and returns 0.
		return getDatabase().update(tableName, toValues(info), "id=?", new String[] { String.valueOf(info.id) });
	}

	public int delete(String whereClause, String[] whereArgs) {
		return getDatabase().delete(tableName, whereClause, whereArgs);
	}

	public int deleteBy(String column, String value) {
		return delete(where(new String[] { column }), new String[] { value });
	}

	private static String where(String[] columns) {
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			// Columns are backquoted and joined with AND: {movieid, isOnline} gives `movieid`=?
			// AND `isOnline`=?.
			sb.append('`').append(column).append("`=?");
		}
		return sb.toString();
	}

	private List<T> query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = getDatabase().query(tableName, null, selection, selectionArgs, groupBy, having, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				list.add(fromCursor(cursor));
			}
		} finally {
			// Closed in finally so the cursor is freed even when a row fails to map.
			cursor.close();
		}
		return list;
	}

	private ContentValues toValues(T info) {
		ContentValues values = new ContentValues();
		try {
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				// quoted: "index" is an SQL keyword
				String column = "`" + columns.get(i) + "`";
				Object value = field.get(info);
				// id is left out, so the database assigns it on insert and update never rewrites
				// it.
				if ("`id`".equals(column)) {
					continue;
				} else if (value == null) {
					values.putNull(column);
				} else if (value instanceof Integer) {
					values.put(column, (Integer) value);
				} else if (value instanceof Long) {
					values.put(column, (Long) value);
				} else {
					// Any type other than Integer or Long is stored as its toString text.
					values.put(column, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private T fromCursor(Cursor cursor) {
		try {
			// Needs an accessible no-arg constructor; a failure here surfaces as
			// IllegalStateException.
			T info = clazz.newInstance();
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				int index = cursor.getColumnIndex(columns.get(i));
				// A mapped column missing from the result leaves the field at its default value.
				if (index < 0) {
					continue;
				}
				Class<?> type = field.getType();
				if (type == int.class) {
					field.setInt(info, cursor.getInt(index));
				} else if (type == long.class) {
					field.setLong(info, cursor.getLong(index));
				} else {
					field.set(info, cursor.getString(index));
				}
			}
			return info;
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

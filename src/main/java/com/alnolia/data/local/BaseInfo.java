package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

/**
 * 数据库记录基类.
 * Every table has the columns id, created_at and updated_at; the table is named after the class.
 */
public class BaseInfo {

	@DbField(type = DataType.INTEGER, isPrimaryKey = true, isAutoIncrement = true)
	public long id;

	@DbField(name = "created_at", type = DataType.INTEGER)
	public long createdAt;

	@DbField(name = "updated_at", type = DataType.INTEGER)
	public long updatedAt;

	/**
	 * A record that was never stored (or whose insert failed, id -1) is new.
	 */
	public boolean isNewRecord() {
		return id <= 0;
	}

	public static String getTableName(Class<? extends BaseInfo> clazz) {
		// Uses the simple name without the package, so renaming the class changes its table.
		return clazz.getSimpleName();
	}
}

/*
 * Crash log entity whose log, version and time fields become nullable TEXT columns named after the
 * fields.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class CrashInfo extends BaseInfo {
	
	@DbField(name = "", type = DataType.TEXT, isNull = true)
	public String log = "";
	@DbField
	public String version = "";
	@DbField
	public String time = "";
}

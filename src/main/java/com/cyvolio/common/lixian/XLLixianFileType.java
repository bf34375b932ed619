package com.cyvolio.common.lixian;

import java.io.Serializable;

/**
 * The file type number of a task: its suffix and its class (100 for video files, 0 for others).
 */
public class XLLixianFileType implements Serializable {
	public static final int CLASS_VIDEO = 100;
	public static final int CLASS_OTHER = 0;

	/**
	 * Indexed by type number. Index 0 holds the empty suffix, which is also returned for numbers
	 * out of range.
	 */
	private static final String[] SUFFIXES = { "", "rmvb", "avi", "mkv", "mp4", "wmv", "flv", "3gp", "ts", "mp3", "zip", "exe", "txt" };
	/** Types 1 to 8 are video. */
	private static final int LAST_VIDEO = 8;

	private final int type;

	public XLLixianFileType(int type) {
		this.type = type;
	}

	public int getClassType() {
		// Type 0 and types from 9 up are not video. For example, 9 (mp3) gives CLASS_OTHER.
		return type >= 1 && type <= LAST_VIDEO ? CLASS_VIDEO : CLASS_OTHER;
	}

	public String getSuffix() {
		return type >= 0 && type < SUFFIXES.length ? SUFFIXES[type] : "";
	}
}

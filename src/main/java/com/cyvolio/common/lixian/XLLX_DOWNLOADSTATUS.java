package com.cyvolio.common.lixian;

/** The download state of a cloud task, as the server numbers it. */
public enum XLLX_DOWNLOADSTATUS {
	WAITING, DOWNLOADING, FINISHED, FAILED, PAUSED;

	/** The state numbered {@code value}, or null for an unknown number. */
	public static XLLX_DOWNLOADSTATUS get(int value) {
		// Declaration order is the wire numbering, 0 WAITING to 4 PAUSED, so new states must go at
		// the end. For example, 5 or -1 gives null.
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}

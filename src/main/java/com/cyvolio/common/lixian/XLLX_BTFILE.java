package com.cyvolio.common.lixian;

/** A file of a BT task's torrent (command 22). */
public class XLLX_BTFILE {
	public int fileindex;
	/**
	 * The file's name as the reply gives it.
	 */
	public String filename;
	public long filesize;
	public int pitchon;
}

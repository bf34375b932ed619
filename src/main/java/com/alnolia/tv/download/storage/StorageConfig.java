package com.alnolia.tv.download.storage;

public class StorageConfig {
	/**
	 * Volume id persisted in storage.config; values at or below 0 are treated as invalid.
	 */
	public int version; // id of volume
}

package com.alnolia.tv.update;

import android.content.Context;

import com.alnolia.tv.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Where the updatable download engine module lives: Updater stores a newer engine library and its
 * version file ("version:&lt;v&gt;" then "md5:&lt;m&gt;") under the app's files directory, and the
 * engine loads that library at start instead of the bundled one once both are there.
 */
public final class ModuleConfig {
	private static final Logger logger = Logger.getLogger(ModuleConfig.class);

	private static String moduleDir;

	/** The module as installed: the bundled engine reports version "0". */
	public static final class LocalInfo {
		public String version = "0";
	}

	private ModuleConfig() {
	}

	/**
	 * Must run before any path getter. Until then moduleDir is null, and the paths begin with
	 * "null".
	 */
	public static void init(Context context) {
		File dir = new File(context.getFilesDir(), "modules");
		dir.mkdirs();
		moduleDir = dir.getPath();
	}

	public static String getSoPath() {
		return moduleDir + File.separator + "libdownloadengine.so";
	}

	public static String getVersionPath() {
		return moduleDir + File.separator + "version";
	}

	/** The updated engine library to load, or null for the bundled one. */
	public static String getConfig() {
		// Both files must exist. A library without its version file is ignored, and the bundled
		// engine loads.
		if (new File(getSoPath()).exists() && new File(getVersionPath()).exists()) {
			return getSoPath();
		}
		return null;
	}

	public static LocalInfo getLocalInfo() {
		LocalInfo info = new LocalInfo();
		if (getConfig() == null) {
			return info;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(getVersionPath()));
			try {
				// Lines other than "version:" ones, such as "md5:", are skipped. The last
				// "version:" line wins. With none, the version stays "0".
				for (String line; (line = reader.readLine()) != null;) {
					if (line.startsWith("version:")) {
						info.version = line.substring("version:".length());
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			logger.logException(e);
		}
		return info;
	}
}

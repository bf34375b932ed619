/*
 * Describes one storage location found by VolumeScanner: its mount path, read-only and removable
 * flags, list position and config id. It lazily creates a download directory under the path,
 * builds a display name from string resources and reports free space via StatFs. It also offers
 * small file read and write helpers that VolumeScanner uses for each volume's config file.
 */
package com.alnolia.tv.download.storage;

import android.content.Context;
import android.os.StatFs;

import com.alnolia.tv.util.AppUtils;
import com.cyvolio.kankan.tv.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public final class StorageVolume {
	/**
	 * Index in the scanned list, set by scanVolumes; removable volumes past position 1 get it
	 * appended to their display name.
	 */
	int position;

	final String path;
	private final boolean readOnly;
	/**
	 * Set by the scanner for the primary volume; otherwise created on first getDownloadPath call.
	 */
	File externalDir;
	public final boolean removable;
	/**
	 * 0 for the primary volume, otherwise the positive id read from or written to its config file.
	 */
	int configId;

	StorageVolume(String path, boolean readOnly, boolean removable) {
		this.path = path;
		this.readOnly = readOnly;
		this.removable = removable;
	}

	public String getDownloadPath() {
		// Creates the subdirectory once and caches it, so later calls return the same path.
		if (externalDir == null) {
			File app = new File(path, "kankantv");
			if (!app.exists() || !app.isDirectory()) {
				app.mkdirs();
			}
			externalDir = app;
		}

		return externalDir.getAbsolutePath();
	}

	/**
	 * Reads the contents of a (small) file into a String.
	 */
	static String readFile(File file) throws IOException {
		String result = "";
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = "";
		StringBuilder builder = new StringBuilder();
		while (line != null) {
			line = reader.readLine();
			if (line != null) {
				builder.append(line.trim());
			} else {
				break;
			}
		}
		reader.close();
		result = builder.toString();
		return result;
	}

	/**
	 * Overwrites the file with the UTF-8 bytes of str; returns false if any step throws.
	 */
	static boolean writeFile(String str, File file) {
		boolean result = false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(str.getBytes("UTF8"));
			fos.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return result;
	}
	
    public String getDisplayName(Context context) {
        StringBuilder res = new StringBuilder();

        if (!removable) {
            res.append(context.getString(R.string.storage_internal));
        } else {
            // A removable volume at position 2 gets the external label followed by 2; at position
            // 0 or 1 it gets the bare label.
            if (this.position > 1) {
                res.append(context.getString(R.string.storage_external) + this.position);
            } else {
                res.append(context.getString(R.string.storage_external));
            }
        }

        if (readOnly) {
            res.append(" (Read only)");
        }
        
        return res.toString();
    }

	/**
	 * Both factors are long before multiplying, so large volumes do not overflow; any failure
	 * gives 0.
	 */
	public long getAvailableBytes() {
		long result = 0L;

		try {
			StatFs stat = new StatFs(path);
			long blocks = stat.getAvailableBlocks();
			long blockSize = stat.getBlockSize();
			result = blocks * blockSize;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public String toString() {
		String result = "";
		result += " path:" + path;
		// storage space
		result += " avaliable:" + AppUtils.formatSize(getAvailableBytes(), 2);
		{
			StatFs stat = new StatFs(path);
			// Casting to long before multiplying keeps the total from overflowing int.
			long total = (long) stat.getBlockCount() * stat.getBlockSize();
			result += " total:" + AppUtils.formatSize(total, 2);
		}
		return result;
	}
}

/*
 * Builds the list of storage volumes: the primary external storage if mounted, plus removable
 * mounts read from /proc/mounts. Each non-primary volume gets a positive id kept as JSON in a
 * storage.config file at its root. A valid id already in the file is reused, otherwise the
 * scanner's counter supplies the next value, and a volume whose id was already seen is dropped as
 * the same storage under another path. The config files are then deleted, and scanVolumes numbers
 * the kept volumes by position.
 */
package com.alnolia.tv.download.storage;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.alnolia.tv.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

class VolumeScanner {

	Logger logger = Logger.getLogger(VolumeScanner.class.getName());

	/**
	 * Incremented for each new config file and never reset, so ids keep rising across scans.
	 */
	private int idCounter;
	private Context ctx;

	VolumeScanner(Context context) {
		idCounter = 0;
		this.ctx = context;
	}

	final List<StorageVolume> scanVolumes() {
		// Positions are assigned after duplicates are dropped, so they run contiguously from 0.
		final List<StorageVolume> volumes = assignVolumeIds(detectExternalVolumes());
		for (int i = 0; i < volumes.size(); i++) {
			volumes.get(i).position = i;
		}
		return volumes;
	}

	/**
	 * Returns null unless the primary storage is mounted or mounted read-only; its download
	 * directory is the app's external files directory "downloads" when that is not null.
	 */
	private StorageVolume getPrimaryVolume() {
		String path = Environment.getExternalStorageDirectory().getPath();
		boolean removable = Environment.isExternalStorageRemovable();
		String tmpStatus = Environment.getExternalStorageState();
		boolean isRealMounted = tmpStatus.equals(Environment.MEDIA_MOUNTED)
		        || tmpStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean isReadOnly = Environment.getExternalStorageState().equals(
		        Environment.MEDIA_MOUNTED_READ_ONLY);
		StorageVolume volume = null;
		if (isRealMounted) {
		    try {
		        volume = new StorageVolume(path, isReadOnly, removable);
		        volume.externalDir = ctx.getExternalFilesDir("downloads");
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
		
		return volume;
	}

	private List<StorageVolume> detectExternalVolumes() {
		List<StorageVolume> result = new ArrayList<StorageVolume>();
		HashSet<String> currentPaths = new HashSet<String>();
		StorageVolume primary = getPrimaryVolume();
		if (primary != null) {
			result.add(primary);
			// Recording the primary path makes a mount line with the same mount point get skipped.
			currentPaths.add(primary.path);
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Lines are split on spaces into device, mount point, file system and options:
				// "/dev/block/vold/179:1 /mnt/sd2 vfat rw,nosuid" gives mount point /mnt/sd2 and
				// read-write.
				if (line.contains("vfat") || line.contains("/mnt")
				        || line.contains("/storage")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					String unused = tokens.nextToken(); // device
					String mountPoint = tokens.nextToken(); // mount point
					if (currentPaths.contains(mountPoint)) {
						continue;
					}
					unused = tokens.nextToken(); // file system
					List<String> flags = Arrays.asList(tokens.nextToken() // flags
					        .split(","));
					boolean readonly = flags.contains("ro");

					// Only vold block devices outside secure, asec, obb, mapper and tmpfs mounts
					// are kept, each marked removable.
					if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure")
					        && !line.contains("/mnt/asec") && !line.contains("/mnt/obb")
					        && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
						currentPaths.add(mountPoint);
						try {
							result.add(new StorageVolume(mountPoint, readonly, true));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// The finally block still closes the reader after this return; on a read error the
			// volumes found so far are returned below.
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		return result;
	}

	private static List<StorageVolume> assignVolumeIds(List<StorageVolume> volumes) {
		List<StorageVolume> result = new ArrayList<StorageVolume>();
		for (StorageVolume v : volumes) {
			try {
				// The primary volume gets id 0 and no config file.
				if (v.path.equals(Environment.getExternalStorageDirectory().toString())) {
					v.configId = 0;
				} else {
					// A valid positive id in the file breaks out of this block; an unreadable or
					// non-positive config is deleted and created again.
					readConfig: {
						Gson gson = new Gson();
						File configFile = new File(v.path, "storage.config");
						if (!configFile.exists()) {
						} else {
							String json = StorageVolume.readFile(configFile);
							StorageConfig config = gson.fromJson(json, StorageConfig.class);
							if (config == null || config.version <= 0) {
								configFile.delete();
							} else {
								v.configId = config.version;
								break readConfig;
							}
						}

						if (configFile.createNewFile()) {
							StorageConfig config = new StorageConfig();
							// next id from the scanner of the current storage manager
							VolumeScanner scanner = StorageManager.peekInstance().getScanner();
							scanner.idCounter++;
							config.version = scanner.idCounter;
							StorageVolume.writeFile(gson.toJson(config), configFile);
							v.configId = config.version;
						} else {
							// The exception is caught below, so a volume whose config file cannot
							// be created is left out.
							throw new Exception("file_create_failed");
						}
					}
				}

				// Two paths to one card: the first creates a file with id 3, the second reads id 3
				// from it and is dropped.
				boolean exists = false;
				int currentVolId = v.configId;
				for (StorageVolume tmp : result) {
					if (tmp.configId == currentVolId) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					result.add(v);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Deleting the files of kept volumes makes the next scan assign fresh ids from the
		// still-rising counter.
		for (StorageVolume v : result) {
			File fileCongfig = new File(v.path, "storage.config");
			fileCongfig.delete();
		}

		return result;
	}
}

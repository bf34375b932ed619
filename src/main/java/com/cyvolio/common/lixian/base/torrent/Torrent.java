/*
 * Parses a bencoded .torrent file in one recursive pass over its bytes and keeps both the decoded
 * info dictionary and the byte range it came from. load() reads the whole file, and the
 * constructor parses the first value, rejecting anything that is not a dictionary holding an
 * "info" dictionary. getName() and getFilenames() read the decoded map, while getHexInfoHash()
 * hashes the raw range so the hash covers the exact bytes in the file.
 */
package com.cyvolio.common.lixian.base.torrent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A .torrent file: its name, its file names and the info hash (SHA-1 of the bencoded "info"
 * dictionary, in hex).
 */
public class Torrent {
	private final byte[] data;
	private int pos;
	/**
	 * Start and exclusive end of the info value inside data, set by next() when it meets the info
	 * dictionary.
	 */
	private int infoStart = -1;
	private int infoEnd = -1;
	private Map<String, Object> info;

	private Torrent(byte[] data) throws IOException {
		this.data = data;
		Object root = next();
		if (!(root instanceof Map) || info == null) {
			throw new IOException("not a torrent file");
		}
	}

	public static Torrent load(File file) throws IOException {
		return new Torrent(Files.readAllBytes(file.toPath()));
	}

	public String getName() {
		return text(info.get("name"));
	}

	/** The paths of the files, or the single file's name. */
	@SuppressWarnings("unchecked")
	public List<String> getFilenames() {
		List<String> names = new ArrayList<String>();
		Object files = info.get("files");
		if (files instanceof List) {
			for (Object f : (List<Object>) files) {
				StringBuilder path = new StringBuilder();
				for (Object part : (List<Object>) ((Map<String, Object>) f).get("path")) {
					// Path parts are joined with "/", so a path list ["dir", "a.txt"] gives
					// "dir/a.txt".
					path.append(path.length() > 0 ? "/" : "").append(text(part));
				}
				names.add(path.toString());
			}
		} else {
			names.add(getName());
		}
		return names;
	}

	public String getHexInfoHash() {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, infoStart, infoEnd));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff keeps negative bytes two digits wide, so byte -1 becomes "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(Object value) {
		return value == null ? "" : new String((byte[]) value, StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private Object next() throws IOException {
		if (pos >= data.length) {
			throw new IOException("truncated torrent");
		}
		char c = (char) data[pos];
		if (c == 'i') {
			int end = indexOf('e');
			// An integer runs from after 'i' to the next 'e': "i42e" gives 42 and moves pos past
			// the 'e'.
			long value = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
			pos = end + 1;
			return value;
		} else if (c == 'l' || c == 'd') {
			pos++;
			List<Object> list = new ArrayList<Object>();
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (pos < data.length && data[pos] != 'e') {
				if (c == 'l') {
					list.add(next());
				} else {
					String key = text(next());
					// pos sits on the value's first byte here, so start through the pos after
					// next() is exactly the value's encoding, with its 'd' and closing 'e'.
					int start = pos;
					Object value = next();
					map.put(key, value);
					// Only the first "info" key holding a dictionary is kept, in whichever
					// dictionary it appears.
					if (key.equals("info") && info == null && value instanceof Map) {
						info = (Map<String, Object>) value;
						infoStart = start;
						infoEnd = pos;
					}
				}
			}
			pos++;
			return c == 'l' ? list : map;
		} else if (c >= '0' && c <= '9') {
			int colon = indexOf(':');
			// A byte string is a decimal length, a colon and that many bytes: "4:spam" yields the
			// four bytes of spam and leaves pos after them.
			int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
			if (length < 0 || colon + 1 + length > data.length) {
				throw new IOException("truncated torrent");
			}
			pos = colon + 1 + length;
			return Arrays.copyOfRange(data, colon + 1, pos);
		}
		throw new IOException("bad bencode at " + pos);
	}

	private int indexOf(char c) throws IOException {
		for (int i = pos; i < data.length; i++) {
			if (data[i] == c) {
				return i;
			}
		}
		throw new IOException("truncated torrent");
	}
}

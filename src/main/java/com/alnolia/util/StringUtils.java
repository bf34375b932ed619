package com.alnolia.util;

import android.text.Html;

import java.text.SimpleDateFormat;

/**
 * 
 * Provide some String operations.
 * 
 */
public final class StringUtils {

	/**
	 * Shared static formatter; SimpleDateFormat keeps mutable parse state, so callers on several
	 * threads must not use it at the same time.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static String empty = "";

	/**
	 * If the specified string is null or a string of whitespace characters.
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only input counts as blank because trim() removes leading and trailing
		// characters up to U+0020.
		return str == null || "".equals(str.trim());
	}

	/**
	 * The trimmed string, or "" for null.
	 */
	public static String trimOrEmpty(String str) {
		return str == null ? empty : str.trim();
	}

	/**
	 * Remove HTML tags, if the str is blank or parse fail, return original str.
	 */
	public static String stripHtml(String str) {
		if (!StringUtils.isEmpty(str)) {
			try {
				CharSequence styledText = Html.fromHtml(str);
				if (styledText != null) {
					return styledText.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null or blank input, a null parse result and a thrown parse error all return the input
		// unchanged.
		return str;
	}
	
	/**
	 * join some string use space.
	 */
	public static String joinNames(String[] values) {
		if (values != null) {
			StringBuilder o = new StringBuilder();
			for (int i=0; i<values.length; i++) {
				o.append(values[i]).append(' ');
			}
			// Drops the space added after the last value, so {"a","b"} gives "a b". An empty array
			// leaves the builder empty and gives "". Null elements append "null".
			if (o.length() > 0) {
				o.deleteCharAt(o.length()-1);
			}
			return o.toString();
		}
		
		return null;
	}
}

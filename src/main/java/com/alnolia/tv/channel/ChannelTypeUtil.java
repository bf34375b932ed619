/*
 * Maps integer channel-type codes to the string values used in filters, and builds the fixed
 * default filter list from them. getDefaultFilters pairs each chosen code's string with a display
 * label from ChannelType.getName. The singleton holds no state, and both working methods are
 * static.
 */
package com.alnolia.tv.channel;

import com.alnolia.tv.data.ChannelType;
import com.alnolia.tv.data.Filter;

public final class ChannelTypeUtil {
	private static ChannelTypeUtil instance = null;

	private ChannelTypeUtil() {

	}

	public static synchronized ChannelTypeUtil getInstance() {
		if (instance == null) {
			instance = new ChannelTypeUtil();
		}
		return instance;
	}

	/**
	 * Codes outside the switch, such as 11 or -1, match no case and return the empty string.
	 */
	public static String getTypeValue(int type) {
		String value = "";
		switch (type) {
		case 0:
			value = "movie";
			break;
		case 1:
			value = "teleplay";
			break;
		case 2:
			value = "tv";
			break;
		case 3:
			value = "anime";
			break;
		case 8:
			value = "mtv";
			break;
		case 5:
			value = "video";
            break;
		case 4:
			value = "vip";
			break;
		case 6:
			value = "documentary";
			break;
		case 7:
			value = "lesson";
			break;
		case 9:
			value = "ph";
			break;
		case 10:
			value = "yule";
			break;
		}
		return value;
	}

	public static Filter.NamedValue[] getDefaultFilters() {
		// Seven entries in the order of codes 0, 1, 3, 2, 6, 7, 9; codes 4, 5, 8 and 10 are left
		// out, so an array index is not the code (index 2 holds code 3, anime).
		Filter.NamedValue[] values = new Filter.NamedValue[7];
		Filter.NamedValue value1 = new Filter.NamedValue();
		value1.value = getTypeValue(0);
		value1.label = ChannelType.getName(value1.value);
		values[0] = value1;
		
		Filter.NamedValue value2 = new Filter.NamedValue();
		value2.value = getTypeValue(1);
		value2.label = ChannelType.getName(value2.value);
		values[1] = value2;
		
		Filter.NamedValue value3 = new Filter.NamedValue();
		value3.value = getTypeValue(3);
		value3.label = ChannelType.getName(value3.value);
		values[2] = value3;
		
		Filter.NamedValue value4 = new Filter.NamedValue();
		value4.value = getTypeValue(2);
		value4.label = ChannelType.getName(value4.value);
		values[3] = value4;
		
		
		Filter.NamedValue value5 = new Filter.NamedValue();
		value5.value = getTypeValue(6);
		value5.label = ChannelType.getName(value5.value);
		values[4] = value5;
		
		
		Filter.NamedValue value6 = new Filter.NamedValue();
		value6.value = getTypeValue(7);
		value6.label = ChannelType.getName(value6.value);
		values[5] = value6;
		
		Filter.NamedValue value7 = new Filter.NamedValue();
		value7.value = getTypeValue(9);
		value7.label = ChannelType.getName(value7.value);
		values[6] = value7;
		return values;

	}
}

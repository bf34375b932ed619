package com.alnolia.tv.data;

import com.alnolia.tv.channel.ChannelTypeUtil;

/**
 * Display names of the channel type values, and their type codes.
 */
public final class ChannelType {

    private ChannelType() {
    }

    /** The display name of a channel type value; an unknown value is shown as it is. */
    public static String getName(String typeValue) {
        // A switch on a null String throws, so null is handled first and shows as "".
        if (typeValue == null) {
            return "";
        }
        switch (typeValue) {
        case "movie":
            return "电影";
        case "teleplay":
            return "电视剧";
        case "tv":
            return "综艺";
        case "anime":
            return "动漫";
        case "vip":
            return "VIP";
        case "video":
            return "视频快讯";
        case "documentary":
            return "纪录片";
        case "lesson":
            return "公开课";
        case "mtv":
            return "MTV";
        case "ph":
            return "预告片";
        case "yule":
            return "娱乐";
        default:
            return typeValue;
        }
    }

    /** The type code of a channel type value (the inverse of ChannelTypeUtil.getTypeValue), or -1. */
    public static int getMovieType(String typeValue) {
        // Only codes 0 to 10 are tried, in order; the first whose value matches typeValue wins.
        for (int type = 0; type <= 10; type++) {
            if (ChannelTypeUtil.getTypeValue(type).equals(typeValue)) {
                return type;
            }
        }
        return -1;
    }
}

package com.alnolia.tv.player;

/**
 * Decides per referer whether the user's decoder setting may be applied; where it may not, the
 * player uses the system player.
 */
public final class RefererPolicy {

    /**
     * Cloud play ("108") is not supported by the custom decoder on some devices (see DeviceInfo).
     */
    public static boolean allowsDecoderSetting(String referer) {
        // The whole decision lies with DeviceInfo; this class adds no rule of its own.
        return DeviceInfo.isSupportedDevice(referer);
    }
}

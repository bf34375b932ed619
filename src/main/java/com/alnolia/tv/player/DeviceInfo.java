/*
 * Collects Android build properties once, when the class loads, into static strings that are
 * URL-encoded in UTF-8 and lower-cased. It also stores the raw SDK level. It uses the stored brand
 * and model to decide whether a given id is allowed on this device. A string field is empty rather
 * than null whenever its build value is missing.
 */
package com.alnolia.tv.player;

import android.os.Build;
import android.text.TextUtils;

import com.alnolia.tv.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceInfo {
    private static final Logger logger = Logger.getLogger(DeviceInfo.class);

    public static String board = "";
    public static String bootloader = "";
    public static String brand = "";
    public static String cpuAbi = "";
    public static String cpuAbi2 = "";
    public static String device = "";
    public static String display = "";
    public static String hardware = "";
    public static String host = "";
    public static String id = "";
    public static String manufacturer = "";
    public static String model = "";
    public static String product = "";
    public static String serial = "";
    public static String sdkVersion = "";
    /**
     * Holds -1 only until the static block runs, and then holds Build.VERSION.SDK_INT without
     * encoding.
     */
    public static int sdkInt = -1;

    static {
        board = encodeLower(Build.BOARD);
        bootloader = encodeLower(Build.BOOTLOADER);
        brand = encodeLower(Build.BRAND);
        cpuAbi = encodeLower(Build.CPU_ABI);
        cpuAbi2 = encodeLower(Build.CPU_ABI2);
        device = encodeLower(Build.DEVICE);
        display = encodeLower(Build.DISPLAY);
        hardware = encodeLower(Build.HARDWARE);
        host = encodeLower(Build.HOST);
        id = encodeLower(Build.ID);
        manufacturer = encodeLower(Build.MANUFACTURER);
        model = encodeLower(Build.MODEL);
        product = encodeLower(Build.PRODUCT);
        serial = encodeLower(Build.SERIAL);
        sdkVersion = encodeLower(Build.VERSION.SDK);
        sdkInt = Build.VERSION.SDK_INT;
    }

    // 小米盒子上不支持 "108"
    public static boolean isSupportedDevice(String id) {
        // The parameter shadows the static id field, so this tests the caller's value; any id
        // other than "108", null included, is allowed on every device.
        if (id == null || !id.equals("108"))
            return true;

        // brand and model are already lower-cased, so a build model of "MiBOX3" is stored as
        // "mibox3" and still matches here.
        if (brand.equalsIgnoreCase("xiaomi") || brand.equalsIgnoreCase("mi")) {
            if (model.contains("mibox")) {
                return false;
            }
        }

        return true;
    }

    private static String encodeLower(String s) {
        String encoded = "";
        if (TextUtils.isEmpty(s)) {
            return encoded;
        }

        // UTF-8 is a charset every Java platform must support; if the catch ever ran, the result
        // would be the empty string.
        try {
            encoded = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Escapes are lower-cased as well, so "MiBOX 3" becomes "mibox+3" and "a/b" becomes
        // "a%2fb".
        return encoded.toLowerCase();
    }
}

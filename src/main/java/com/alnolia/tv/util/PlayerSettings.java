package com.alnolia.tv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * The player and app settings kept in the default shared preferences.
 */
public final class PlayerSettings {

    private static PlayerSettings instance;

    public final SharedPreferences preferences;

    private PlayerSettings(Context context) {
        // The application context is kept, so the singleton never holds on to an activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls create one instance. Later calls ignore their
     * context.
     */
    public static synchronized PlayerSettings getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerSettings(context);
        }
        return instance;
    }

    /**
     * 0 when the key was never set.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        // commit writes synchronously on the calling thread. Its success result is not checked.
        preferences.edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void setFirstLaunchClear(boolean clear) {
        // This key string must stay identical to the one resetCache writes.
        preferences.edit().putBoolean("fist_time_launch_clear", clear).commit();
    }

    /**
     * Drops the stored startup poster URLs, whose images go with the image cache, and sets the
     * first-launch-clear flag to the given value.
     */
    public void resetCache(boolean firstLaunchClear) {
        // A single commit, so the poster removal and the flag are written together.
        preferences.edit().remove("startup_poster_key")
                .putBoolean("fist_time_launch_clear", firstLaunchClear).commit();
    }

    /**
     * The startup poster and the two background URLs stored as a JSON array, or null.
     */
    public String[] getStartUpPosterUrls() {
        String json = preferences.getString("startup_poster_key", null);
        // Gson throws JsonSyntaxException if the stored text is not a JSON string array.
        return json == null ? null : new Gson().fromJson(json, String[].class);
    }

    /**
     * Option index: 0 auto, 1 original, 2 full screen.
     */
    public int getProportionProfile() {
        // An unset key reads 0, which is auto.
        return getInt("proportion_profile");
    }

    /**
     * Option index: 0 auto, 1 soft, 2 hard.
     */
    public int getDecoderProfile() {
        return getInt("decoder_profile");
    }
}

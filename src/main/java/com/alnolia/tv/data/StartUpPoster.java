package com.alnolia.tv.data;

/**
 * Splash and background images; close 1 keeps the splash on screen.
 */
public class StartUpPoster {
    private String startup;
    private String bg1;
    private String bg2;
    /**
     * Gson leaves close at 0 when the answer omits it, so only an explicit 1 keeps the splash.
     */
    public int close;

    public String getStartup() {
        return startup;
    }

    public String getBg1() {
        return bg1;
    }

    public String getBg2() {
        return bg2;
    }
}

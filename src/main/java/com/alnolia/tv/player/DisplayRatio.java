/*
 * Display aspect modes, each paired with a fixed integer code from 0 to 4 that getRatio returns.
 */
package com.alnolia.tv.player;

public enum DisplayRatio {
    DISPLAY_RATIO_AUTO(0), DISPLAY_RATIO_ORIGIN(1), DISPLAY_RATIO_4TO3(2), DISPLAY_RATIO_16TO9(3), DISPLAY_RATIO_FULLSCREEN(
            4);

    private int ratio = 0;

    DisplayRatio(int type) {
        this.ratio = type;
    }

    public int getRatio() {
        return ratio;
    }
}

package com.alnolia.tv.data;

import java.io.Serializable;

/**
 * One filter of a channel (genre, area, year, sort ...): its URL key, its title and its values,
 * with the value the user picked.
 */
public class Filter implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String label;
    public NamedValue[] values;
    /**
     * Starts at 0, the first value. It is not range-checked here; DataProxy adds nothing for an
     * index past the values.
     */
    private int currentIndex;

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public static class NamedValue implements Serializable {
        private static final long serialVersionUID = 1L;
        public String label;
        public String value;
    }
}

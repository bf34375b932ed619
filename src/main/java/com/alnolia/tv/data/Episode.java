package com.alnolia.tv.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One episode of a title: its parts, each with one play URL per profile.
 */
public class Episode implements Serializable {
    private static final long serialVersionUID = 1L;
    public int index;
    public String title;
    public String label;
    /** A trailer shown ahead of the title; not downloadable. */
    public boolean advance;
    /**
     * Entries may be null; every lookup here skips them.
     */
    public Part[] parts;

    public Episode() {
    }

    public Episode(int partCount) {
        // Slots start null; fill them with addPart, keeping pos below partCount.
        parts = new Part[partCount];
    }

    /** The part whose index is {@code index}, or null. */
    public Part getPartByIndex(int index) {
        if (parts != null) {
            for (Part part : parts) {
                if (part != null && part.index == index) {
                    return part;
                }
            }
        }
        return null;
    }

    /** Bytes of this episode in the given profile, summed over the parts that have it. */
    public long getSizeByProfile(int profile) {
        // Parts lacking the profile add nothing. E.g. parts of 100 and 200 bytes in profile 2,
        // plus one without it, give 300.
        long size = 0;
        if (parts != null) {
            for (Part part : parts) {
                Part.URL url = part == null ? null : part.getURLByProfile(profile);
                if (url != null) {
                    size += url.size;
                }
            }
        }
        return size;
    }

    public void addPart(Part part, int pos) {
        // This needs parts sized by Episode(int); with the no-arg constructor, parts stays null
        // until parsed.
        parts[pos] = part;
    }

    public static class Part implements Serializable {
        private static final long serialVersionUID = 1L;
        public int id;
        public int index;
        public String screen_shot;
        public URL[] urls;

        public Part() {
        }

        public Part(int urlCount) {
            urls = new URL[urlCount];
        }

        public Set<Integer> getProfiles() {
            // A TreeSet gives the profiles in ascending order, each once, e.g. [1, 3].
            Set<Integer> profiles = new TreeSet<Integer>();
            for (URL url : getURLS()) {
                profiles.add(url.profile);
            }
            return profiles;
        }

        /** The URL of the given profile, or null. */
        public URL getURLByProfile(int profile) {
            // When a profile is listed twice, the first URL wins.
            for (URL url : getURLS()) {
                if (url.profile == profile) {
                    return url;
                }
            }
            return null;
        }

        public List<URL> getURLS() {
            // Returns a new list on each call, with null entries dropped; it is empty when urls is
            // null.
            List<URL> list = new ArrayList<URL>();
            if (urls != null) {
                for (URL url : urls) {
                    if (url != null) {
                        list.add(url);
                    }
                }
            }
            return list;
        }

        public void addURL(URL url, int pos) {
            urls[pos] = url;
        }

        /** A play URL; profile 1 smooth, 2 base, 3 high, 4 super. */
        public static class URL implements Serializable {
            private static final long serialVersionUID = 1L;
            public int profile;
            public String url;
            /** Bytes. */
            public long size;
        }
    }
}

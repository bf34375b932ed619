package com.alnolia.tv.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a request URL from a base and parameters, either as a query string ("?a=1&amp;b=2",
 * STYLE_QUERY) or as the list server's path segments ("a,1/b,2/", STYLE_PATH, after a base that
 * ends with "/").
 */
public class URLRequest {
    public static final int STYLE_QUERY = 0;
    public static final int STYLE_PATH = 1;

    private final StringBuilder url;
    private final int style;
    private boolean hasQuery;

    public URLRequest(String base, int style) {
        this.url = new StringBuilder(base);
        this.style = style;
        // A base that already holds '?' makes the first query parameter start with '&'.
        this.hasQuery = base.indexOf('?') >= 0;
    }

    public URLRequest appendQueryParameter(String name, String value) {
        if (style == STYLE_PATH) {
            // URLEncoder turns ',' and '/' into %2C and %2F, so a value cannot split a segment;
            // e.g. ("type", "movie") gives "type,movie/".
            url.append(encode(name)).append(',').append(encode(value)).append('/');
        } else {
            // URLEncoder writes a space as '+'.
            url.append(hasQuery ? '&' : '?').append(encode(name)).append('=').append(encode(value));
            hasQuery = true;
        }
        return this;
    }

    public URLRequest appendQueryParameter(String name, int value) {
        return appendQueryParameter(name, Integer.toString(value));
    }

    private static String encode(String s) {
        try {
            // Null becomes "", giving "name," or "name=".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return url.toString();
    }
}

/*
 * Collects report fields as query parameters. The type goes under key u, each added value under
 * the next numbered key, and toString encodes them as a UTF-8 query string.
 */
package com.alnolia.tv.stat;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ReportRequest {

    private List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

    public ReportRequest(String u) {
        addParam("u", u);
    }

    public final void addValue(String value) {
        // After the type pair the size is 1, so values get keys u0, u1, u2 in the order they are
        // added.
        addParam(new StringBuilder("u").append(params.size() - 1).toString(), value);
    }

    public final void addInt(int value) {
        addValue(Integer.toString(value));
    }

    public final void addLong(long value) {
        addValue(Long.toString(value));
    }

    private void addParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    @Override
    public String toString() {
        return URLEncodedUtils.format(params, "utf-8");
    }

}

/*
 * Posts a URL-encoded form over HttpURLConnection on a thread from a cached pool, which creates
 * threads as needed and reuses idle ones. The caller returns at once; the worker builds the body,
 * sends it, reads the whole reply into memory and calls the handler from that worker thread.
 */
package com.cyvolio.common.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each request on a worker thread; the handler is called on that thread.
 */
public class AsyncHttpClient extends BaseHttpClient {

    /**
     * Ten seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10 * 1000;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void post(final String url, final Map<String, String> form, final ResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : form.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        // A null value is sent as empty, giving key= in the body.
                        String value = entry.getValue() == null ? "" : entry.getValue();
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(value, "UTF-8"));
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int status = conn.getResponseCode();
                    // Status 400 and above reads the error stream, which can be null, leaving an
                    // empty body; such replies still reach onSuccess with their status.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buf = new byte[4096];
                        // read returns -1 at the end of the stream, which ends the loop.
                        for (int n; (n = in.read(buf)) > 0;) {
                            data.write(buf, 0, n);
                        }
                        in.close();
                    }
                    handler.onSuccess(status, data.toByteArray());
                } catch (IOException e) {
                    // Encoding, connection, timeout and read failures all arrive here as
                    // IOException.
                    handler.onFailure(e);
                } finally {
                    // Runs on success and failure alike, so the connection is released in both
                    // cases.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}

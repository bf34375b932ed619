/*
 * Sends byte payloads as HTTP POST requests on a two-thread pool and reports each outcome to a
 * BinaryHttpResponseHandlerEx. Callers take the shared instance from getHandler() and call post(),
 * which returns at once. The connection, write, read and header collection all run on a worker
 * thread. A 2xx reply goes to sendSuccessMessage with its headers and body; any other status or
 * any exception goes to sendFailureMessage.
 */
package com.cyvolio.common.lixian.base;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the packages of the cloud task protocol to the cloud server, one HTTP POST each, on a
 * worker thread; the reply body goes to the response handler.
 */
public class XLLixianRequestHandler {
	/** The cloud task server. */
	public static String serverUrl = "http://lixian.cloud.example/";

	/**
	 * Created lazily by the synchronized getHandler(), so concurrent first calls still share one
	 * instance and one pool.
	 */
	private static XLLixianRequestHandler instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	public static synchronized XLLixianRequestHandler getHandler() {
		if (instance == null) {
			instance = new XLLixianRequestHandler();
		}
		return instance;
	}

	public void post(byte[] data, BinaryHttpResponseHandlerEx handler) {
		// Reads serverUrl at call time, so a reassignment of the public static field affects later
		// posts.
		post(serverUrl, data, handler);
	}

	/** Posts {@code data} to {@code url}; the cloud play client shares this transport. */
	public void post(final String url, final byte[] data, final BinaryHttpResponseHandlerEx handler) {
		executor.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.close();
					int code = conn.getResponseCode();
					// Error replies carry their body on the error stream, and either stream may be
					// null, which the read loop treats as an empty body.
					InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; in != null && (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
					List<Header> headers = new ArrayList<Header>();
					for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
						for (String value : h.getValue()) {
							// The status line comes back under a null key, so it is left out of
							// the header list.
							if (h.getKey() != null) {
								headers.add(new BasicHeader(h.getKey(), value));
							}
						}
					}
					conn.disconnect();
					if (code / 100 == 2) {
						handler.sendSuccessMessage(code, headers.toArray(new Header[0]), body.toByteArray());
					} else {
						// A non-2xx status becomes an IOException named after the code, such as
						// "HTTP 404", with the body decoded as UTF-8 as the content.
						handler.sendFailureMessage(new IOException("HTTP " + code), body.toString("UTF-8"));
					}
				} catch (Exception e) {
					handler.sendFailureMessage(e, e.toString());
				}
			}
		});
	}
}

package com.cyvolio.common.lixian.base;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the packages of the cloud task protocol to the cloud server, one HTTP POST each, on a
 * worker thread; the reply body goes to the response handler.
 */
public class XLLixianRequestHandler {
	/** The cloud task server. */
	public static String serverUrl = "http://lixian.cloud.example/";

	private static XLLixianRequestHandler instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final CloseableHttpClient client = HttpClients.custom()
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(20000).build())
			.build();

	public static synchronized XLLixianRequestHandler getHandler() {
		if (instance == null) {
			instance = new XLLixianRequestHandler();
		}
		return instance;
	}

	public void post(byte[] data, BinaryHttpResponseHandlerEx handler) {
		post(serverUrl, data, handler);
	}

	/** Posts {@code data} to {@code url}; the cloud play client shares this transport. */
	public void post(final String url, final byte[] data, final BinaryHttpResponseHandlerEx handler) {
		executor.execute(new Runnable() {
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					post.setEntity(new ByteArrayEntity(data));
					HttpResponse response = client.execute(post);
					int code = response.getStatusLine().getStatusCode();
					byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
					if (code / 100 == 2) {
						handler.sendSuccessMessage(code, response.getAllHeaders(), body);
					} else {
						handler.sendFailureMessage(new HttpResponseException(code, response.getStatusLine().getReasonPhrase()),
								new String(body, "UTF-8"));
					}
				} catch (Exception e) {
					handler.sendFailureMessage(e, e.toString());
				}
			}
		});
	}
}

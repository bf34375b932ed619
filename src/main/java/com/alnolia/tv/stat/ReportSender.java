/*
 * Sends report requests one at a time as HTTP GETs, in the order they were enqueued. enqueue
 * appends to a queue and starts a background task only when none is running. When a task finishes,
 * its main-thread callback clears the current task and starts the next, so the queue drains by
 * chaining. initialize must run before getInstance returns a sender, and destroy drops queued
 * reports and cancels the running one.
 */
package com.alnolia.tv.stat;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.tv.util.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ReportSender {

	private static final Logger LOG = Logger.getLogger(ReportSender.class);

	private final HttpParams httpParams;

	private Queue<ReportRequest> pendingReports;
	private ReportTask currentTask;

	// singleton
	private static ReportSender instance = null;

	public static void initialize() {
		instance = new ReportSender();
	}

	/**
	 * Needs a prior initialize. A cancelled AsyncTask does not run onPostExecute, so the chain of
	 * sends stops here.
	 */
	public static void destroy() {
		instance.pendingReports.clear();
		if (null != instance.currentTask) {
			instance.currentTask.cancel(true);
			instance.currentTask = null;
		}
		instance = null;
	}

	public static ReportSender getInstance() {
		return instance;
	}

	public final void enqueue(ReportRequest request) {
		LOG.info("new report. request: [{}]", request);
		pendingReports.add(request);
		if (null == currentTask) {
			sendNext();
		}
	}

	private ReportSender() {
		pendingReports = new LinkedList<ReportRequest>();
		currentTask = null;

		httpParams = new BasicHttpParams();
		// Connect and read both time out after 10 s, which bounds how long one report can hold up
		// the queue.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
	}

	private final class ReportTask extends AsyncTask<ReportRequest, Integer, Void> {

		@Override
		protected final Void doInBackground(ReportRequest... params) {
			sendRequest(params[0]);
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			currentTask = null;
			sendNext();
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void sendNext() {
		assert null == currentTask;

		LOG.info("do report. statistics.size={}", pendingReports.size());

		if (!pendingReports.isEmpty()) {
			currentTask = new ReportTask();
			// From Honeycomb on, execute runs tasks one by one on a shared serial executor. The
			// thread pool keeps reports from waiting behind the app's other AsyncTasks.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				currentTask.execute(pendingReports.remove());
			} else {
				currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						pendingReports.remove());
			}
		} else {
			LOG.debug("all statistics reported.");
		}
	}

	private void sendRequest(ReportRequest request) {
		LOG.info("do report. request: [{}]", request);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(
				"http://stats.example/?" + request);
		LOG.info("report url: {}", httpGet.getURI());

		httpGet.setParams(httpParams);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			// Only status 304 counts as success. Any other status or an exception is only logged,
			// and the report is dropped with no retry.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
				LOG.debug("report success.");
			} else {
				LOG.error("report failed. status={}", response.getStatusLine());
			}
		} catch (ClientProtocolException e) {
			LOG.error("report failed. msg={}", e.getMessage());
		} catch (IOException e) {
			LOG.error("report failed. msg={}", e.getMessage());
		}
	}

}

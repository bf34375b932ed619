package com.cyvolio.common.httpclient.handler;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

/**
 * Receives the binary reply of an HTTP request. The result is delivered on the Looper of the
 * thread that created the handler (the main thread if that one has none).
 */
public abstract class BinaryHttpResponseHandlerEx {
	private final Handler handler;

	public BinaryHttpResponseHandlerEx() {
		Looper looper = Looper.myLooper();
		// Looper.myLooper() is null on a thread without a Looper, so the main Looper is used
		// there.
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public abstract void onSuccess(int statusCode, Header[] headers, byte[] binaryData);

	public abstract void onFailure(Throwable error, String content);

	/**
	 * Callable from any thread. onSuccess runs later on the handler's Looper, not inside this
	 * call.
	 */
	public final void sendSuccessMessage(final int statusCode, final Header[] headers, final byte[] binaryData) {
		handler.post(new Runnable() {
			public void run() {
				onSuccess(statusCode, headers, binaryData);
			}
		});
	}

	public final void sendFailureMessage(final Throwable error, final String content) {
		handler.post(new Runnable() {
			public void run() {
				onFailure(error, content);
			}
		});
	}
}

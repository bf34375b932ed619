package com.cyvolio.common.lixian;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request to the cloud task server. commitTask gives it a new id and sends it; its result goes
 * to the attached listeners through fireEvent.
 */
public abstract class XLLixianRequestBase {
	private static final AtomicInteger lastId = new AtomicInteger();

	private int id;
	private Object userData;
	private final List<XLLixianListener> listeners = new ArrayList<XLLixianListener>();

	/** Sends the request; false if there is nothing to send. */
	public abstract boolean execute();

	/** Hands the result to one listener. */
	public abstract boolean fireEvent(XLLixianListener listener, Object... args);

	/** The request's id, or 0 if it was not sent. */
	public int commitTask() {
		// Ids start at 1 and grow across all requests in the process. The id is taken before
		// execute, so getId is set even when 0 is returned.
		id = lastId.incrementAndGet();
		return execute() ? id : 0;
	}

	public int getId() {
		return id;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public void attachListener(XLLixianListener listener) {
		// Duplicates are kept, so a listener attached twice is called twice.
		listeners.add(listener);
	}

	public void fireListener(Object... args) {
		// The loop runs over a copy, so a listener may attach another one during its call.
		// Listeners added then are not called this round.
		for (XLLixianListener listener : new ArrayList<XLLixianListener>(listeners)) {
			fireEvent(listener, args);
		}
	}

	protected XLLX_INITDATA getInitData() {
		return XLLixianUtil.getInstance().getInitData();
	}
}

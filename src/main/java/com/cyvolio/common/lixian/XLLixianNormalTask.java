/*
 * Adds the index record given to setData beside the basic and detail data that XLLixianTask keeps.
 */
package com.cyvolio.common.lixian;

/** A task of one file. */
public class XLLixianNormalTask extends XLLixianTask {
	private XLLX_INDEXINFO indexInfo;

	XLLixianNormalTask(long taskId) {
		super(taskId);
	}

	public void setData(XLLX_INDEXINFO index) {
		indexInfo = index;
	}
}

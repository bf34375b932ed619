/*
 * Sends "hspeedcapacity" with the current user's session; the inherited dispatchTo makes no
 * listener callback and returns true.
 */
package com.cyvolio.common.member.task;

import com.cyvolio.common.member.XLUserUtil;

public class HighSpeedCapacityTask extends TaskBase {

	public HighSpeedCapacityTask(XLUserUtil util) {
		super(util);
	}

	@Override
	public void execute() {
		putSession(mUserUtil.getCurrentUser());
		super.execute();
	}

	@Override
	protected String getCommand() {
		return "hspeedcapacity";
	}
}

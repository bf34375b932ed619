/*
 * Sends "oauthlist" for the app ID set by setAppId(); its result triggers no listener callback.
 */
package com.cyvolio.common.member.task;

import com.cyvolio.common.member.XLUserUtil;

public class OAuthListTask extends TaskBase {

	public OAuthListTask(XLUserUtil util) {
		super(util);
	}

	public void setAppId(String appId) {
		mParams.put("appid", appId);
	}

	@Override
	protected String getCommand() {
		return "oauthlist";
	}
}

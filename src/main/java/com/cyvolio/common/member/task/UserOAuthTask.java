/*
 * Sends "useroauth" with an app ID and the requested types; no listener callback is made for its
 * result.
 */
package com.cyvolio.common.member.task;

import android.text.TextUtils;

import com.cyvolio.common.member.XLUserUtil;

import java.util.List;

public class UserOAuthTask extends TaskBase {

	public UserOAuthTask(XLUserUtil util) {
		super(util);
	}

	public void setAppId(String appId) {
		mParams.put("appid", appId);
	}

	public void setTypes(List<Integer> types) {
		// Types join with commas, so [1, 2] becomes "1,2".
		mParams.put("types", TextUtils.join(",", types));
	}

	@Override
	protected String getCommand() {
		return "useroauth";
	}
}

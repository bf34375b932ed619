/*
 * Asks "userinfo" for chosen fields of the current user and reports through onUserInfoCatched with
 * the requested key list.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;

import java.util.List;

/*
 * 取当前用户的资料
 */
public class UserInfoTask extends TaskBase {

	private List<XLUserInfo.USERINFOKEY> mKeys;

	public UserInfoTask(XLUserUtil util) {
		super(util);
	}

	public void setUserInfoKeys(List<XLUserInfo.USERINFOKEY> keys) {
		mKeys = keys;
		// Key names are joined with commas, so [UserID, NickName] is sent as "UserID,NickName";
		// the list is also kept for the callback.
		mParams.put("keys", TextUtils.join(",", keys));
	}

	@Override
	public void execute() {
		putSession(mUserUtil.getCurrentUser());
		super.execute();
	}

	@Override
	protected String getCommand() {
		return "userinfo";
	}

	@Override
	public boolean dispatchTo(XLOnUserListener listener, Bundle bundle) {
		return listener.onUserInfoCatched(getErrorCode(bundle), mKeys, mUserUtil.getCurrentUser(), getExtra());
	}
}

package com.cyvolio.common.member;

import java.util.EnumMap;
import java.util.Map;

/*
 * 用户信息：登录服务返回的各项数据
 */
public class XLUserInfo {

	public enum USERINFOKEY {
		UserID, SessionID, ImgURL, JumpKey, NickName, UserName, UserNewNo, Account, Rank, Order,
		IsSubAccount, Country, City, Province, IsSpecialNum, Role, TodayScore, AllowScore,
		PersonalSign, IsVip, ExpireDate, VasType, PayId, PayName, VipGrow, VipDayGrow,
		IsAutoDeduct, IsRemind, vip_level
	}

	private final Map<USERINFOKEY, String> userData = new EnumMap<USERINFOKEY, String>(USERINFOKEY.class);

	/**
	 * Numbers are kept as decimal text, so 12345L is stored as "12345".
	 */
	public synchronized void putUserData(USERINFOKEY key, long value) {
		userData.put(key, String.valueOf(value));
	}

	public synchronized void putUserData(USERINFOKEY key, String value) {
		// A null value removes the key rather than storing null.
		if (value == null) {
			userData.remove(key);
		} else {
			userData.put(key, value);
		}
	}

	public synchronized String getStringValue(USERINFOKEY key) {
		return userData.get(key);
	}

	public synchronized boolean userIsLogined() {
		// Logged in needs a session ID and a user ID other than "0", so a UserID of "0" reads as
		// logged out.
		String uid = userData.get(USERINFOKEY.UserID);
		return uid != null && !"0".equals(uid) && userData.get(USERINFOKEY.SessionID) != null;
	}

	public synchronized void clearUserData() {
		userData.clear();
	}
}

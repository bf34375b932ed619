/*
 * Holds a map from User to VipState, created on demand; LoginManager removes the user's entry on
 * logout.
 */
package com.alnolia.tv.user.login;

import com.alnolia.tv.data.VipState;

import java.util.HashMap;

public final class VipStateCache {

	static VipStateCache instance = null;
	
	HashMap<User, VipState> vipStates;
	
	VipStateCache() {
		vipStates = new HashMap<User, VipState>(1);
	}
}

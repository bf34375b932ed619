/*
 * Keeps one process-wide login state on top of the XLUserUtil member library, using either a
 * password login or a session activation. The library's results arrive on userListener, which
 * posts its handling to the Handler made in the constructor, so field updates and LoginListener
 * calls run on that Handler's thread. Credentials are loaded from and saved to SharedPreferences
 * named after the package, which lets autoLogin resume a password or session login at startup. A
 * non-null user means logged in, and loggingIn covers the gap between startLogin and a callback.
 * getInstance returns null until init has run.
 */
package com.alnolia.tv.user.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.alnolia.tv.lixian.LixianManager;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.alnolia.tv.stat.ActionReport;
import com.alnolia.tv.stat.ReportSender;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.util.NetworkUtils;
import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserInfo.USERINFOKEY;
import com.cyvolio.common.member.XLUserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {

	private final static Logger logger = Logger.create(LoginManager.class.getName()); 

	/**
	 * Calls run on the Handler's thread; onLoginFailed gets 1 when the library reported error code
	 * 2 or 3, and 2 for any other failure.
	 */
	public static interface LoginListener {
		public void onLoginStart();
		public void onLoginFailed(int code);
		public void onLoginSuccess();
		public void onLogout();
	}

	/**
	 * Set by init and cleared by release.
	 */
	private static LoginManager instance = null;

	private final XLUserUtil userUtil;
	private final Handler handler;
	private final SharedPreferences prefs;
	private Context context;
	/**
	 * A HashSet, so each listener is notified at most once per event, in no defined order.
	 */
	private Set<LoginListener> listeners;

	/**
	 * True from startLogin until a success or failure handler or logout resets it; autoLogin
	 * checks it so that no second login is started.
	 */
	private boolean loggingIn;

	private User user;
	private String accountName;
	private XLUserInfo userInfo;

	private String username;
	/**
	 * Holds the AppUtils.md5 result, or the value login received with hasMD5 true; becomes null
	 * after logout or a login rejected with code 2 or 3.
	 */
	private String password;
	/**
	 * Chooses which of the two library calls startLogin makes, and which stored keys the success
	 * and failure handlers write or clear.
	 */
	public boolean sessionLogin = false;
	/**
	 * -1 when no session is stored; autoLogin only tries a session login when it is above 0.
	 */
	private Long uid;
	private String sessionId;

	/**
	 * The library is initialized and userListener attached before autoLogin runs, because
	 * autoLogin may already start a login whose result comes back through that listener. new
	 * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
	 */
	private LoginManager(Context context) {
		userUtil = XLUserUtil.getInstance();
		int product_id = 43;
		String version = AppUtils.getVersionName(context);
		String mac_address = AppUtils.getMacAddress(context);
		userUtil.Init(context, product_id, version, mac_address);
		userUtil.attachListener(userListener);

		handler = new Handler();
		// Mode 0 is MODE_PRIVATE; the keys username, password, uid and sessionid read here are the
		// ones the handlers below write and remove.
		prefs = context.getSharedPreferences(context.getPackageName(), 0);
		username = prefs.getString("username", null);
		password = prefs.getString("password", null);
		uid = prefs.getLong("uid", -1);
		sessionId = prefs.getString("sessionid", "");
		// Shows the saved username before any login completes; a successful session login later
		// replaces it with the server's user name.
		accountName = username;
		this.context = context;
		listeners = new HashSet<LoginManager.LoginListener>();

		autoLogin();
	}

	/**
	 * Creating the instance may start an automatic login at once; online records are then cleared
	 * through RecordSyncManager.
	 */
	public static void init(Context context) {
		instance = new LoginManager(context);
		RecordSyncManager.getInstance().clearOnline(context);
	}

	/**
	 * Resets the login fields, asks the library to log out only if it still reports a logged-in
	 * user (detaching userListener first), uninitializes the library, drops all listeners and
	 * leaves getInstance returning null.
	 */
	public static void release() {
		LoginManager lm = instance;
		lm.loggingIn = false;
		if (lm.user != null) {
			lm.user = null;
		}
		if (lm.userInfo != null) {
			if (lm.userInfo.userIsLogined()) {
				lm.userInfo.clearUserData();
				lm.userInfo = null;
				lm.userUtil.detachListener(lm.userListener);
				lm.userUtil.userLogout(lm.userListener, null);
			}
		}
		lm.userUtil.Uninit();
		lm.listeners.clear();
		instance = null;
	}

	public static LoginManager getInstance() {
		return instance;
	}

	/**
	 * A plain password is hashed unless hasMD5 says it already is, and a null password stays null:
	 * login("a", "pw", false) stores md5("pw"), while login("a", h, true) stores h unchanged.
	 * Clearing user makes isLoggedIn false until a callback arrives.
	 */
	public final void login(String username, String password, boolean hasMD5) {
		logger.info("login.");
		sessionLogin = false;
		user = null;
		userInfo = null;
		this.username = username;
		if (password != null && !hasMD5) {
			this.password = AppUtils.md5(password);
		} else {
			this.password = password;
		}

		assert this.username == null;
		assert this.password == null;

		startLogin(null);
	}

	/**
	 * Long.parseLong throws NumberFormatException if the UserID value is not a decimal number,
	 * before any login starts.
	 */
	public final void sessionLogin(XLUserInfo userInfo) {
		logger.info("sessionLogin.");
		sessionLogin = true;
		user = null;
		uid = Long.parseLong(userInfo.getStringValue(XLUserInfo.USERINFOKEY.UserID));
		sessionId = userInfo.getStringValue(XLUserInfo.USERINFOKEY.SessionID);

		assert uid == null;
		assert sessionId == null;

		startLogin(userInfo);
	}

	/**
	 * Works whether or not a login is in flight: it drops the user's cached VIP state, asks the
	 * library to log out, clears the saved password but keeps the username, clears the stored
	 * session for session logins, then posts onLogout.
	 */
	public final void logout() {
		logger.info("logout.");
		if (user != null) {
			// The cache is created on demand so the lookup below never meets a null instance.
			if (VipStateCache.instance == null) {
				VipStateCache.instance = new VipStateCache();
			}
			if (VipStateCache.instance.vipStates.containsKey(user)) {
				VipStateCache.instance.vipStates.remove(user);
			}
			user = null;
		} else if (loggingIn) {
			logger.debug("cancel login task.");
		} else {
			logger.warn("not login yet.");
		}

		if (userInfo != null) {
			userInfo.clearUserData();
			userInfo = null;
		}
		userUtil.userLogout(null, null);
		// Removes every queued runnable, including login results not yet handled, so none can set
		// user after this logout; it must come before the onLogout post below or that post would
		// be dropped too.
		handler.removeCallbacksAndMessages(null);
		LixianManager.getInstance().release();

		loggingIn = false;
		if (password != null) {
			logger.debug("clear password.");
			password = null;
			// commit writes synchronously, so the removal is stored before listeners hear of the
			// logout.
			prefs.edit().remove("password").commit();
		}
		if (sessionLogin) {
			clearSession();
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				for (LoginListener listener : listeners) {
					listener.onLogout();
				}
			}

		});
	}

	public final void addListener(LoginListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeListener(LoginListener listener) {
		listeners.remove(listener);
	}

	public final String getAccountName() {
		return accountName;
	}

	public final User getUser() {
		return user;
	}

	public final boolean isLoggedIn() {
		return user != null;
	}

	/**
	 * Adopts a login the library already holds, filling userInfo and user only where they are
	 * still null, so an existing User object is kept. Returns false and changes nothing when the
	 * library reports no logged-in user.
	 */
	public final boolean syncLoginState() {
		XLUserInfo userInfo_ = userUtil.getCurrentUser();
		if (userInfo_.userIsLogined()) {
			if (userInfo == null) {
				userInfo = userInfo_;
			}
			if (user == null) {
				user = toUser(userInfo_);
			}
			return true;
		}
		return false;
	}

	public final boolean isLoggingIn() {
		return loggingIn;
	}

	/**
	 * Both values must be non-empty; after a rejected password login the password is null, so this
	 * is false while the username remains.
	 */
	public final boolean hasSavedCredentials() {
		return !(TextUtils.isEmpty(username) || TextUtils.isEmpty(password));
	}

	/**
	 * Does nothing without a network. Saved username and password win over a saved session, and
	 * each path first checks for an existing library login and a pending one, so repeated calls
	 * start at most one login. Example: username "a", password null, uid 42 and sessionid "s"
	 * skips the first branch and activates session 42.
	 */
	public final void autoLogin() {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return;
		}
		if (!(TextUtils.isEmpty(username) || TextUtils.isEmpty(password))) {
			if (syncLoginState()) {
				return;
			}
			if (loggingIn) {
				return;
			}

			sessionLogin = false;
			startLogin(null);
		} else if (uid > 0) {
			if (TextUtils.isEmpty(sessionId)) {
				return;
			}
			if (syncLoginState()) {
				return;
			}
			if (loggingIn) {
				return;
			}
			sessionLogin = true;
			// Builds the minimal info activateUser needs from the stored uid and session id.
			XLUserInfo userInfo = new XLUserInfo();
			userInfo.putUserData(XLUserInfo.USERINFOKEY.UserID, uid);
			userInfo.putUserData(XLUserInfo.USERINFOKEY.SessionID, sessionId);
			startLogin(userInfo);
		}
	}

	/**
	 * The userInfo argument is used only for a session activation. The result comes back through
	 * userListener; onLoginStart is posted, so listeners get it on a later Handler turn, after
	 * this method returns.
	 */
	private void startLogin(XLUserInfo userInfo) {
		logger.debugFormat("login. username={}", new Object[] { username });
		user = null;
		this.userInfo = null;
		if (sessionLogin) {
			userUtil.activateUser(userInfo, null, null);
		} else {
			userUtil.userLogin(username, false, password,
					userUtil.getPasswordCheckNum(), null, null, null, null);
		}

		loggingIn = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (LoginListener listener : listeners) {
					listener.onLoginStart();
				}
			}
		});
	}

	/**
	 * Copies six string fields from the library's info into a new User, or returns null for null
	 * input.
	 */
	private static User toUser(XLUserInfo userInfo) {
		User user = null;
		if (userInfo != null) {
			user = new User();
			user.id = userInfo.getStringValue(XLUserInfo.USERINFOKEY.UserID);
			user.avatar = userInfo.getStringValue(XLUserInfo.USERINFOKEY.ImgURL);
			user.jumpKey = userInfo.getStringValue(XLUserInfo.USERINFOKEY.JumpKey);
			user.nickName = userInfo.getStringValue(XLUserInfo.USERINFOKEY.NickName);
			user.sessionId = userInfo.getStringValue(XLUserInfo.USERINFOKEY.SessionID);
			user.username = userInfo.getStringValue(XLUserInfo.USERINFOKEY.UserName);
		}
		return user;
	}
	
	/**
	 * Logs at info level for null input and at debug level otherwise.
	 */
	public static void logUserInfo(XLUserInfo userInfo) {
		if (userInfo == null) {
			logger.info("userInfo is null");
			return;
		}
		
		// session id and jump key are credentials and are kept out of the log
		logger.debug("userid={} userNewNo={} nickname={} username={}", 
				userInfo.getStringValue(XLUserInfo.USERINFOKEY.UserID),
				userInfo.getStringValue(XLUserInfo.USERINFOKEY.UserNewNo),
				userInfo.getStringValue(XLUserInfo.USERINFOKEY.NickName), 
				userInfo.getStringValue(XLUserInfo.USERINFOKEY.UserName));
	}

	/**
	 * Resets uid to the same -1 the constructor uses when nothing is stored, so autoLogin no
	 * longer tries a session login.
	 */
	private void clearSession() {
		uid = -1L;
		sessionId = null;
		prefs.edit().remove("uid").remove("sessionid").commit();
	}

	/**
	 * Each callback logs the info, posts its real handling to the Handler and returns the
	 * superclass result, so state changes happen on the Handler's thread and logout can still
	 * cancel ones that are queued.
	 */
	private final XLOnUserListener userListener = new XLOnUserListener() {

		@Override
		public boolean onUserInfoCatched(int errorCode,
				List<USERINFOKEY> updateElements, XLUserInfo userInfo,
				Object arg) {
			logUserInfo(userInfo);
			
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Completes a login once full user info is in: it ends loggingIn, stores the
					// info and saves whichever credential set was used, so autoLogin can reuse it
					// at the next start.
					if (errorCode == 0) {
						logger.debug("onUserInfoCached success.");
						logger.debug("user login success. username={} nickName={}", userInfo.getStringValue(USERINFOKEY.UserName),
								userInfo.getStringValue(USERINFOKEY.NickName));
						loggingIn = false;
						LoginManager.this.userInfo = userInfo;
						user = toUser(userInfo);

						// A session login has no typed username, so the account name comes from
						// the server's user name.
						if (sessionLogin) {
							accountName = user.username;
							Long uid = LoginManager.this.uid;
							String sessionId = LoginManager.this.sessionId;
							LoginManager.this.uid = uid;
							LoginManager.this.sessionId = sessionId;
							prefs.edit()
									.putLong("uid", uid)
									.putString("sessionid", sessionId).commit();
						} else {
							accountName = username;
							prefs.edit().putString("username", username)
									.putString("password", password).commit();
						}
						
						//登录成功统计
						ActionReport report = new ActionReport("login", context);
						ReportSender.getInstance().enqueue(report);
						// 同步播放记录
						RecordSyncManager.getInstance().syncAll(context);

						for (LoginListener listener : listeners) {
							listener.onLoginSuccess();
						}
					} else {
						logger.warnFormat("onUserInfoCached errorCode={}",
								errorCode);
						loggingIn = false;
						if (LoginManager.this.userInfo != null) {
							LoginManager.this.userInfo.clearUserData();
							LoginManager.this.userInfo = null;
						}
						int reason;
						// Codes 2 and 3 drop the stored credential for the path used and report
						// reason 1; any other code reports 2 and keeps what is saved, so a later
						// autoLogin can retry.
						switch (errorCode) {
						case 2:
						case 3:
							if (sessionLogin) {
								clearSession();
							} else {
								// 用户名或密码错误。
								// 清除已保存的密码。
								password = null;
								prefs.edit().remove("password").commit();
							}
							reason = 1;
							break;
						default:
							reason = 2;
						}
						for (LoginListener listener : listeners) {
							listener.onLoginFailed(reason);
						}
					}
				}

			});
					
			return super.onUserInfoCatched(errorCode, updateElements, userInfo,
					arg);
		}

		// A successful activation is only the first step of a session login: it requests the full
		// user info, whose result reaches onUserInfoCatched, which finishes the login; loggingIn
		// stays true until then.
		@Override
		public boolean onUserActivated(int errorCode, XLUserInfo userInfo,
				Object arg, String vipInfo) {
			logUserInfo(userInfo);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (errorCode == 0) {
						logger.debug("member activated success.");
						userUtil.getUserInfo(
								new ArrayList<USERINFOKEY>(Arrays.asList(USERINFOKEY.NickName,
                                     USERINFOKEY.Account,
                                     USERINFOKEY.Rank,
                                     USERINFOKEY.Order,
                                     USERINFOKEY.IsSubAccount,
                                     USERINFOKEY.Country,
			                         USERINFOKEY.City,
			                         USERINFOKEY.Province,
			                         USERINFOKEY.IsSpecialNum,
			                         USERINFOKEY.Role,
			                         USERINFOKEY.TodayScore,
			                         USERINFOKEY.AllowScore,
			                         USERINFOKEY.PersonalSign,
			                         USERINFOKEY.IsVip,
			                         USERINFOKEY.ExpireDate,
			                         USERINFOKEY.VasType,
			                         USERINFOKEY.PayId, 
			                         USERINFOKEY.PayName, 
			                         USERINFOKEY.VipGrow,
			                         USERINFOKEY.VipDayGrow,
			                         USERINFOKEY.IsAutoDeduct,
			                         USERINFOKEY.IsRemind,
			                         USERINFOKEY.ImgURL,
			                         USERINFOKEY.vip_level,
			                         USERINFOKEY.JumpKey
								)), null, null);
					} else {
						logger.warnFormat(
								"onUserActivated errorCode={} errorDesc={}",
								errorCode, vipInfo);
						loggingIn = false;
						if (LoginManager.this.userInfo != null) {
							LoginManager.this.userInfo.clearUserData();
							LoginManager.this.userInfo = null;
						}
						int reason;
						// Same error mapping as in onUserInfoCatched.
						switch (errorCode) {
						case 2:
						case 3:
							if (sessionLogin) {
								clearSession();
							} else {
								// 用户名或密码错误。
								// 清除已保存的密码。
								password = null;
								prefs.edit().remove("password").commit();
							}
							reason = 1;
							break;
						default:
							reason = 2;
						}
						for (LoginListener listener : listeners) {
							listener.onLoginFailed(reason);
						}
					}
				}
			});

			return super.onUserActivated(errorCode, userInfo, arg, vipInfo);
		}

		// Password logins finish here directly. Success also needs non-null info; code 0 with null
		// info takes the failure branch and reports reason 2 through the default case.
		@Override
		public boolean onUserLogin(int errorCode, XLUserInfo userInfo,
				Object arg, String errorDesc) {
			logUserInfo(userInfo);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (errorCode == 0 && userInfo != null) {
						logger.debug("member login success.");
						logger.debug("user login success. username={} nickName={}", userInfo.getStringValue(USERINFOKEY.UserName),
								userInfo.getStringValue(USERINFOKEY.NickName));
						loggingIn = false;
						LoginManager.this.userInfo = userInfo;
						user = toUser(userInfo);

						if (sessionLogin) {
							accountName = user.username;
							Long uid = LoginManager.this.uid;
							String sessionId = LoginManager.this.sessionId;
							LoginManager.this.uid = uid;
							LoginManager.this.sessionId = sessionId;
							prefs.edit()
									.putLong("uid", uid)
									.putString("sessionid", sessionId).commit();
						} else {
							accountName = username;
							prefs.edit().putString("username", username)
									.putString("password", password).commit();
						}

						//登录成功统计
						ActionReport report = new ActionReport("login", context);
						ReportSender.getInstance().enqueue(report);
						// 同步播放记录
						RecordSyncManager.getInstance().syncAll(context);

						for (LoginListener listener : listeners) {
							listener.onLoginSuccess();
						}
					} else {
						logger.warnFormat("errorCode={}, errorDesc={}",
								errorCode, errorDesc);
						loggingIn = false;
						if (LoginManager.this.userInfo != null) {
							LoginManager.this.userInfo.clearUserData();
							LoginManager.this.userInfo = null;
						}
						int reason;
						switch (errorCode) {
						case 2:
						case 3:
							if (sessionLogin) {
								clearSession();
							} else {
								// 用户名或密码错误。
								// 清除已保存的密码。
								password = null;
								prefs.edit().remove("password").commit();
							}
							reason = 1;
							break;
						default:
							reason = 2;
						}
						for (LoginListener listener : listeners) {
							listener.onLoginFailed(reason);
						}
					}
				}
			});

			return super.onUserLogin(errorCode, userInfo, arg, errorDesc);
		}

		// Forwards the library's logout to listeners as onLogout without changing any state here.
		@Override
		public boolean onUserLogout(int errorCode, XLUserInfo userInfo,
				Object arg) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					for (LoginListener listener : listeners) {
						listener.onLogout();
					}
				}

			});
			return super.onUserLogout(errorCode, userInfo, arg);
		}

		@Override
		public boolean onUserVerifyCodeUpdated(int errorCode, String imageUrl,
				int imageLength, byte[] imageData, Object arg) {
			return super.onUserVerifyCodeUpdated(errorCode, imageUrl,
					imageLength, imageData, arg);
		}

	};

}

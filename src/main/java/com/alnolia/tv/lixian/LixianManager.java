/*
 * Keeps one shared LixianManager that starts the XLLixianUtil and XLYunboUtil services for the
 * logged-in user and guards the task list behind a per-user privacy password. init must run before
 * getInstance returns anything but null. The constructor starts the services at once if a user is
 * already logged in; otherwise it waits for onLoginSuccess, while onLogout and release tear them
 * down and clear the unlocked flag. The password is kept as an MD5 hash in the user_privacy
 * preferences, keyed by user id, and a lixian_inited flag in the default preferences records that
 * setup was done. Task paging and play URL fetching are handed to LixianTaskLoader and
 * PlayUrlFetcher.
 */
package com.alnolia.tv.lixian;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLixianBtTask;
import com.cyvolio.common.lixian.XLLixianFileType;
import com.cyvolio.common.lixian.XLLixianNormalTask;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.yunbo.XLYB_INITDATA;
import com.cyvolio.common.yunbo.XLYunboUtil;

public class LixianManager implements LoginManager.LoginListener {
	private static final Logger log = Logger.getLogger(LixianManager.class.getName());

	private XLLixianUtil lixianUtil;
	private XLYunboUtil yunboUtil;
	private LixianTaskLoader taskLoader;
	private YunboSessionManager taskCache;
	private static LixianManager instance;
	private Context context;
	private LoginManager loginManager;

	/**
	 * Set after a password is saved or matched in this session; only release clears it, so once
	 * unlocked the task list stays open until logout or reinit.
	 */
	private boolean privacyUnlocked;

	/**
	 * Registers as a login listener after the optional first init, so later logins restart the
	 * services; YunboSessionManager's shared instance is created here if none exists, and its
	 * retryCount feeds submitTask.
	 */
	private LixianManager(Context context) {
		this.context = context;
		loginManager = LoginManager.getInstance();
		if (loginManager.isLoggedIn()) {
			initLixianServices();
		}
		loginManager.addListener(this);

		taskLoader = new LixianTaskLoader();
		if (YunboSessionManager.instance == null) {
			YunboSessionManager.instance = new YunboSessionManager(this.context);
		}
		taskCache = YunboSessionManager.instance;
	}

	/**
	 * Only the first call builds the manager; later calls return it and ignore their context.
	 */
	public static LixianManager init(Context context) {
		if (null == instance) {
			instance = new LixianManager(context);
		}
		return instance;
	}

	public static LixianManager getInstance() {
		return instance;
	}

	public final LixianTaskLoader getTaskLoader() {
		return taskLoader;
	}

	private XLYB_INITDATA buildYunboInitData(User user) {
		XLYB_INITDATA yb = new XLYB_INITDATA();
		yb.userIsLogin = true;
		// user.id is a string here, and Long.valueOf throws NumberFormatException unless it is a
		// decimal number.
		yb.userId = Long.valueOf(user.id);
		yb.userSessionId = user.sessionId;

		try {
			// If the package lookup fails, the stack trace is printed and productVer stays unset;
			// the rest of the data is still returned.
			yb.productVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		yb.productName = context.getApplicationInfo().name;
		yb.platform = 2;
		return yb;
	}

	private SharedPreferences privacyPrefs() {
		return context.getSharedPreferences("user_privacy", Context.MODE_PRIVATE);
	}

	/**
	 * An empty or null pwd stores null, which SharedPreferences treats as removing the key, so
	 * hasPrivacyPassword becomes false. The unlocked flag is set either way, and with no logged-in
	 * user nothing happens.
	 */
	public final void savePrivacyPassword(String pwd) {
		if (loginManager.getUser() != null) {
			SharedPreferences.Editor editor = privacyPrefs().edit();
			editor.putString(loginManager.getUser().id, TextUtils.isEmpty(pwd) ? null : AppUtils.md5(pwd));
			editor.commit();
			privacyUnlocked = true;
		}
	}

	/**
	 * The comparison result also becomes the new unlocked state, so a wrong entry locks a session
	 * that was unlocked.
	 */
	public final boolean checkPrivacyPassword(String pwd) {
		if (loginManager.getUser() == null) {
			return false;
		} else {
			String rightPwd = privacyPrefs().getString(loginManager.getUser().id, null);
			privacyUnlocked = TextUtils.equals(AppUtils.md5(pwd), rightPwd);
			return privacyUnlocked;
		}
	}

	/**
	 * True whenever no password is set, so callers need not ask for one.
	 */
	public final boolean isPrivacyUnlocked() {
		return privacyUnlocked || !hasPrivacyPassword();
	}

	public final boolean hasPrivacyPassword() {
		User user = loginManager.getUser();
		return user != null ? privacyPrefs().getString(user.id, null) != null : false;
	}

	/**
	 * With no user it reports true. A stored password forces lixian_inited to true and writes that
	 * back, so the flag follows the password; otherwise the stored flag is read, defaulting to
	 * false.
	 */
	public final boolean isLixianInited() {
		if (loginManager.getUser() == null) {
			return true;
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			boolean hasPwd = hasPrivacyPassword();
			boolean inited;
			if (hasPwd) {
				sp.edit().putBoolean("lixian_inited", true).commit();
				inited = true;
			} else {
				inited = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lixian_inited", false);
			}
			return inited;
		}
	}

	public final void setLixianInited(boolean inited) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("lixian_inited", inited);
		editor.commit();
	}

	/**
	 * State is cleared first, then each service is uninitialised and nulled, so reinitIfNeeded
	 * sees it as missing.
	 */
	public final void release() {
		privacyUnlocked = false;
		setLixianInited(false);
		taskLoader.reset();
		if (lixianUtil != null) {
			lixianUtil.uninit();
			lixianUtil = null;
		}
		if (yunboUtil != null) {
			yunboUtil.uninit();
			yunboUtil = null;
		}
	}

	/**
	 * Restarts both services when either is missing or has no init data; release also resets the
	 * loader and lixian_inited, so a partial state forces a full reload.
	 */
	public final void reinitIfNeeded() {
		if (lixianUtil != null && lixianUtil.getInitData() != null && yunboUtil != null && yunboUtil.getInitData() != null) {
			return;
		} else {
			release();
			initLixianServices();
			return;
		}
	}

	/**
	 * Needs a logged-in user: the user's id, name, session id and jump key go to XLLixianUtil, and
	 * buildYunboInitData's data goes to XLYunboUtil. Init results are only logged, not acted on.
	 */
	private void initLixianServices() {
		User user = loginManager.getUser();
		lixianUtil = XLLixianUtil.getInstance();
		XLLX_INITDATA initData = new XLLX_INITDATA();
		initData.userId = Long.valueOf(user.id);
		initData.userName = user.username;
		initData.userSessionId = user.sessionId;
		initData.userJumpKey = user.jumpKey;
		boolean lixianInited = lixianUtil.init(context, initData);
		log.info((new StringBuilder("lixian login:")).append(lixianInited).toString());

		yunboUtil = XLYunboUtil.getInstance();
		boolean yunboInited = yunboUtil.init(context, buildYunboInitData(user));
		log.info((new StringBuilder("yunbo login:")).append(yunboInited).toString());
	}

	@Override
	public final void onLoginStart() {
	}

	@Override
	public final void onLoginSuccess() {
		// Runs init on each successful login without calling release first.
		initLixianServices();
	}

	@Override
	public final void onLoginFailed(int code) {
	}

	/**
	 * Any task that getTaskType puts in class 1 or 2 counts, so every BT task counts, whatever its
	 * files.
	 */
	public static boolean isVideoTask(XLLixianTask task) {
		return getTaskType(task) != 0;
	}

	/**
	 * 根据任务及文件类型返回任务的类型:0 非视频任务,1 普通视频任务,2 BT任务
	 */
	public static int getTaskType(XLLixianTask task) {
		int type;
		// BT is tested first, so a BT task is type 2 even without video; a normal task needs the
		// file type in its detail info to be in the video class.
		if (task instanceof XLLixianBtTask) {
			type = 2;
		} else if ((task instanceof XLLixianNormalTask) && task.getDetailInfo().filetype.getClassType() == XLLixianFileType.CLASS_VIDEO) {
			type = 1;
		} else {
			type = 0;
		}
		return type;
	}

	/**
	 * Each submit bumps the shared retryCount and passes the new value to a fresh PlayUrlFetcher.
	 */
	public final void submitTask(XLLixianTask task, String localPath, PlayUrlFetcher.PlayUrlCallback callback) {
		taskCache.retryCount++;
		new PlayUrlFetcher(taskCache.retryCount).setListener(callback).startTask(task, localPath);
	}

	@Override
	public final void onLogout() {
		// Logout drops the session unlock, the init flag, the loaded tasks and both services.
		release();
	}
}

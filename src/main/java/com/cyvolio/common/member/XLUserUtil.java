/*
 * Keeps the logged-in user and session settings in one shared instance and turns each account
 * request (login, logout, user info, capacity queries, verify code, activation, third-party OAuth)
 * into a task object. Each request method builds and configures a task, then passes it to
 * commitTask, which runs it at once on a thread with a Looper or posts it to the handler made by
 * Init. Tasks report back through notifyListener, which posts results to that handler so attached
 * listeners are called on the Init thread. Init must run first: it stores context, business type,
 * version and peer id, starts the HTTP proxy and registers the receiver that the repeating
 * keep-alive alarm fires. Requests from third-party apps arrive in an Intent, are stored per app
 * key, and are removed once a reply Intent has been sent.
 */
package com.cyvolio.common.member;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cyvolio.common.encrypt.MD5;
import com.cyvolio.common.httpclient.AsyncHttpClient;
import com.cyvolio.common.httpclient.BaseHttpClient;
import com.cyvolio.common.member.http.XLUserHttpProxy;
import com.cyvolio.common.member.task.ActivateUserTask;
import com.cyvolio.common.member.task.LoginSessionidTask;
import com.cyvolio.common.member.task.LoginTask;
import com.cyvolio.common.member.task.LogoutTask;
import com.cyvolio.common.member.task.OAuthListTask;
import com.cyvolio.common.member.task.TaskBase;
import com.cyvolio.common.member.task.UserInfoTask;
import com.cyvolio.common.member.task.UserOAuthTask;
import com.cyvolio.common.member.task.VerifyCodeTask;
import com.cyvolio.common.member.task.HighSpeedCapacityTask;
import com.cyvolio.common.member.task.LixianCapacityTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * 登录相关接口
 */
@SuppressLint("UseSparseArrays")
public class XLUserUtil {
	
	/*
	 * 当前登录的用户
	 */
	private XLUserInfo userCurUser = new XLUserInfo();
	
	/*
	 * 发出的请求
	 */
	public final static int LOGIN_REQUEST = 1;
	public final static int LOGIN_SESSIONID_REQUEST = 2;
	public final static int LOGINOUT_REQUEST = 3;
	public final static int KEEPLIVE_REQUEST = 4;
	public final static int VERIFYCODE_REQUEST = 5;
	public final static int GETUSERINFO_REQUEST = 6;
	public final static int PORTAL_REQUEST = 7;
	public final static int PINGLIVE_REQUEST = 8;
	public final static int HSPEED_REQUEST = 9;
	public final static int LIXIAN_REQUEST = 10;	
	
	/**
	 * Message codes for the internal handler only, separate from the public request constants
	 * above.
	 */
	private final int COMMITTASK_MSG = 10;
	private final int NOTIGLOBALLISTENER_MSG = 11;
	
	/**
	 * Guarded by the synchronized attach and detach methods; walked in order when results are
	 * delivered.
	 */
	private List<XLOnUserListener>      listListener = new LinkedList<XLOnUserListener>();
	
	/**
	 * One shared task, reused each time the keep-alive alarm fires, with flag 0.
	 */
	private ActivateUserTask            taskKeepAlive = new ActivateUserTask(this);
	private XLUserHttpProxy             mHttpProxy = XLUserHttpProxy.getInstance();
		
	/*
	 * 保活机制
	 */
	private int ikeepAlivePeriod = 1000*60*5;
	/**
	 * Built in Init and used both to set and to cancel the repeating alarm, so all of these calls
	 * target the same broadcast.
	 */
	private PendingIntent pendingKeepLiveIntent = null;
    final String KEEP_LIVE_ACTION = "com.cyvolio.downloadprovider.vip.keepLiveTimerAlarm";
	/**
	 * Runs the keep-alive task when the alarm broadcast arrives.
	 */
	private BroadcastReceiver timerRecever =  new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action carries the business type as a suffix, so business type 3 only accepts
			// the action ending in "3".
			if(action.equals(KEEP_LIVE_ACTION+String.valueOf(iBusinessType))) {				
				taskKeepAlive.setFlag(0);
				taskKeepAlive.execute();
				
				XLLog.i("UserUtil","guang bo");
			}			
		}
	};
	
	/**
	 * Created eagerly; all callers share this one instance through getInstance.
	 */
	private static final XLUserUtil s_instance = new XLUserUtil();

	/**
	 * Pending third-party requests keyed by app key; read and changed only through synchronized
	 * methods.
	 */
	private Map<String,XLAppReq>	appIdToAction = new HashMap<String,XLAppReq>();
	private String verifyCodeUrl = "http://verify2.cyvolio.com/image?t=MDA";
	
	private Context mContext = null;
	private String sClientVersion = "1.0.0";
	private String sPeerid = "ABCDEFGHIJK";
	private int iBusinessType = 0;

	private String m_version = "${version}.${svntag}";
		
	/**
	 * Stays null until Init; while null, messages are handled at once on the calling thread.
	 */
	private Handler handler = null;
		
	private boolean isInit = false;
	private boolean isUninit = false;
	private BaseHttpClient m_httpclient = null; 
	
	public static XLUserUtil getInstance() {
		return s_instance;
	}	
			
	/**
	 * Returns false and changes nothing if already initialized or if the calling thread has no
	 * Looper, because the Handler below binds to that thread's Looper.
	 */
	@SuppressLint("HandlerLeak")
	public boolean Init(Context context, int businesstype, String clientversion, String peerId) {
		if(isInit)
			return false;
		if(Looper.myLooper() == null)
			return false;
		XLLog.i("UserUtil","init");		
		// Set before the rest of setup, so a second call returns false even while this one is
		// still running.
		isInit = true;
		iBusinessType = businesstype;
		sClientVersion = clientversion;
		sPeerid = peerId;
		mContext = context;
			
		// Posted tasks and listener callbacks all run on the thread that called Init.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				XLUserUtil.this.handleMessage(msg);
			}
		};
		
				
		mHttpProxy.init(context, businesstype, clientversion);
		
		IntentFilter filter = new IntentFilter();  
		// Suffixing the business type keeps apps with different business types from firing each
		// other's keep-alive alarms.
		String sKeepLiveActionString = KEEP_LIVE_ACTION+String.valueOf(businesstype);
	    Intent KeepLiveIntent = new Intent(sKeepLiveActionString);
	    // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same action, so
	    // setKeepAlive and Uninit act on the alarm scheduled earlier.
	    pendingKeepLiveIntent = PendingIntent.getBroadcast(mContext, 0, KeepLiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    XLLog.i("TEST", "Init threadid = "+ String.valueOf(Thread.currentThread().getId())
	    		+ " pendingKeepLiveIntent:"+pendingKeepLiveIntent.toString());
				
	    filter.addAction(sKeepLiveActionString);
	    filter.setPriority(Integer.MAX_VALUE);   
	    mContext.registerReceiver(timerRecever, filter);
	    
		return true;
	}

	public void setHttpClient(BaseHttpClient httpclient) {
		m_httpclient = httpclient;
	}
	
	/**
	 * Creates an AsyncHttpClient on first use if none was set through setHttpClient.
	 */
	public BaseHttpClient getHttpClient() {
		if(m_httpclient == null)
			m_httpclient = new AsyncHttpClient();
		return m_httpclient;
	}
	
	/**
	 * Returns false after the first call. It must follow a successful Init, since it uses the
	 * context and PendingIntent made there.
	 */
	public boolean Uninit() {
		if(isUninit)
			return false;
		XLLog.i("UserUtil","uinit");
		isUninit = true;

		mHttpProxy.release();
		
		mContext.unregisterReceiver(timerRecever);
		pendingKeepLiveIntent.cancel();
		// Cancels the alarm so no more keep-alive broadcasts are scheduled.
		setKeepAlive(false, 0);
		return true;
	}
	
	/**
	 * Ignores Init's result, so the Intent is still read even if the instance was already
	 * initialized. Returns the accepted app key or null.
	 */
	public String X3rdInitLoginEnv(Context context, Intent intent, int businesstype, String clientversion, String peerId) {
		Init(context, businesstype, clientversion, peerId);
		return X3rdAcceptFromRemoteApplication(intent);
	}
	
	/****************************************************************************
     * 3rd应用相关接口
     ***************************************************************************/
	public int X3rdGetOAuthList(XLOnUserListener listener, String app_key, Object tagObject){
		// Every third-party request follows the same steps: build a task, set the app key, extra
		// and listener, then commit. The return value is the task's request id.
		OAuthListTask task = new OAuthListTask(this);
		task.init();
		task.setExtra(tagObject);
		task.setAppId(app_key);
		task.setListener(listener);
		
		return commitTask(task);
	}
	
	public int X3rdUserOAuth(XLOnUserListener listener, String app_key, List<Integer> lisDesc, Object tagObject){		
		UserOAuthTask task = new UserOAuthTask(this);
		task.init();
		task.setAppId(app_key);
		task.setTypes(lisDesc);
		task.setExtra(tagObject);
		task.setListener(listener);
		
		return commitTask(task);
	}
	
	/**
	 * Returns 0 on success, 1029 if no request is stored for the key, 1027 if no activity handles
	 * the reply action. The do/while(false) lets any failure jump to the return.
	 */
	public int X3rdRespToRemoteApplication(String app_key) {
		int retCode = 0;
		do {
			XLAppReq appReq = X3rdGetAppReq(app_key);
			if (null == appReq) {
				retCode = 1029;
				break;
			}
													
			int nRetCode = appReq.app_error;
			Bundle bundle = new Bundle();
			bundle.putInt("xlk_error", nRetCode);
			bundle.putString("xlk_flag", "xlk_resp_to_remote_app");
			
			bundle.putString("xlk_appid", app_key);
			bundle.putInt("xlk_cookie", appReq.app_cookie);
			bundle.putString("xlk_state", appReq.app_state);
			
			// Token fields are sent only when the stored request has no error and holds an OAuth
			// result.
			if (nRetCode == 0 && appReq.app_oau != null) {
				bundle.putString("xlk_token", appReq.app_oau.oau_token);
				bundle.putLong("xlk_expire", appReq.app_oau.oau_expires);
				bundle.putString("xlk_message", appReq.app_oau.oau_message);
				bundle.putString("xlk_username", "");
			}
			
			Intent intent = new Intent(appReq.app_action);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.getStackTrace();
				retCode = 1027;
			}
			

			// The entry is removed even when starting the activity failed, so each request can be
			// answered only once.
			remove3RDAppReq(app_key);
		} while (false);
		
		return retCode;
	}
	
	/**
	 * An empty or null key returns null without checking the map.
	 */
	public synchronized XLAppReq X3rdGetAppReq(String app_key) {
		XLAppReq appReq = null;
		if (!TextUtils.isEmpty(app_key)) {
			appReq = appIdToAction.get(app_key);
		}
		
		return appReq;
	}
	
	/****************************************************************************
     * Version
     ***************************************************************************/
	public String getVersion(){
		return m_version;
	}
	
	/****************************************************************************
     * VerifyCode
     ***************************************************************************/
	public String getVerifyCodeUrl() {
		return verifyCodeUrl;
	}
	
	public void putVerifyCodeUrl(String vcUrl) {
		verifyCodeUrl = vcUrl;
	}
	
	/****************************************************************************
     * business_type
     ***************************************************************************/
	public int getBusinessType() {
		return iBusinessType;
	}
	
	public String getClientVersion() {
		return sClientVersion;
	}
	
	public String getPeerId()
	{
		return sPeerid;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public XLUserInfo getCurrentUser() {
		return userCurUser;
	}
	
	public XLUserHttpProxy getHttpProxy() {
		return mHttpProxy;
	}
	
	public synchronized void attachListener(XLOnUserListener l) {
		listListener.add(l);
	}
	
	public synchronized void detachListener(XLOnUserListener l) {
		listListener.remove(l);
	}	
	
	/**
	 * Returns the request id at once; the result comes later through the listener.
	 */
	public int userLogin(String name,boolean bCode,String code,
			String keyCodeType,String szAutenticode,
			String machineid, XLOnUserListener listener, Object tagObject) {
		LoginTask task = new LoginTask(this);
		task.init();
		task.setAccount(name,bCode);
		task.setCredentials(code, keyCodeType);
		task.setExtra(tagObject);
		task.setExtraCredentials(szAutenticode, machineid);
		task.setListener(listener);

		return commitTask(task);
	}
	
	public int userLoginWithSessionid(int userId,String sessionid,int gateway,int newuser, 
			XLOnUserListener listener, Object tagObject) {
		LoginSessionidTask task = new LoginSessionidTask(this);
		task.setSession(userId, sessionid, gateway, newuser);
		task.setExtra(tagObject);
		task.setListener(listener);
		
		return commitTask(task);
	}
	
	public boolean userCancelLogin(int iRequestID) {
		return false;
	}
	
	public int getUserInfo(List<XLUserInfo.USERINFOKEY> listKey, XLOnUserListener listener, Object tagObject) {
		UserInfoTask task = new UserInfoTask(this);
		task.init();
		
		task.setUserInfoKeys(listKey);
		task.setExtra(tagObject);
		task.setListener(listener);
		
		return commitTask(task);
	}
	
	public int getHighSpeedCapacity(XLOnUserListener listener, Object tagObject) {
		HighSpeedCapacityTask task = new HighSpeedCapacityTask(this);
		task.init();
		task.setExtra(tagObject);
		task.setListener(listener);
		return commitTask(task);
	}
	
	public int getLixianCapacity(XLOnUserListener listener, Object tagObject) {
		LixianCapacityTask task = new LixianCapacityTask(this);
		task.init();
		task.setExtra(tagObject);
		task.setListener(listener);
		return commitTask(task);
	}
	
	public int userLogout(XLOnUserListener listener, Object tagObject) {
		LogoutTask task = new LogoutTask(this);
		task.init();
		task.setExtra(tagObject);
		task.setListener(listener);
		
		return commitTask(task);
	}
	
	public int getVerifyCode(XLOnUserListener listener, Object tagObject){
		VerifyCodeTask task = new VerifyCodeTask(this);
		task.init();
		task.setExtra(tagObject);
		task.setListener(listener);
		
		return commitTask(task);
	}
	
	/**
	 * Flag 1 tells this activation apart from the alarm-driven keep-alive, which uses flag 0.
	 */
	public int activateUser(XLUserInfo info, XLOnUserListener listener, Object tagObject){
		ActivateUserTask task = new ActivateUserTask(this);
		task.init();
		task.setExtra(tagObject);
		task.setListener(listener);
		task.setFlag(1);
		task.setUserInfo(info);
		
		return commitTask(task);
	}
	
	/*
	 * Keep Active
	 */
	public void setKeepAlive(boolean bEnable, int iPeriodMillis) {
		// Needs the context from Init.
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);  
		if (bEnable) {
			if (iPeriodMillis > 0) {
				// A period of zero or less keeps the previous one, which starts at 300000 ms (five
				// minutes).
				ikeepAlivePeriod = iPeriodMillis;
			}
			// 按周期发送心跳包
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+ikeepAlivePeriod,ikeepAlivePeriod,pendingKeepLiveIntent);
		}
		else
		{
			// Cancelling matches on the same PendingIntent, so only this instance's keep-alive
			// alarm is removed.
			alarmManager.cancel(pendingKeepLiveIntent);
		}
	}
		
	/*********************************************************************
     *Task                           
     *********************************************************************/
	public void addTask(TaskBase task) {
	}
	
	public void removeTask(TaskBase task) {
	}		
	
	/**
	 * With no Looper on this thread, the task is sent as a message. If Init has made the handler,
	 * it runs on the Init thread. If not, sendMessage handles it at once on this thread.
	 */
	private int commitTask(TaskBase task) {
		// 当前线程没有Looper时通过消息提交，否则直接执行
		if(Looper.myLooper() == null) {
			sendMessage(obtainMessage(COMMITTASK_MSG,task));
		} else
			task.execute();
		
		// Read just after submitting, so when the task was posted it may not have run yet.
		return task.getRequestId();
	}
	
	/*********************************************************************
     *IXLUserListener                           
     *********************************************************************/
	public void notifyListener(TaskBase task, Bundle bundle) {
		// Listeners are notified only when the task accepts the result bundle.
		if (task.checkResult(bundle)) {
			notifyGlobalListener(task,bundle);
		}
	}
	
	private void notifyGlobalListener(TaskBase task, Bundle bundle) {
		// Task and bundle are packed together in one array, unpacked in handleMessage as items 0
		// and 1.
		sendMessage(obtainMessage(NOTIGLOBALLISTENER_MSG, new Object[]{task,bundle}));
	}
	
    /**
     * Without a handler, a plain Message is filled in by hand so sendMessage can still handle it
     * directly.
     */
    protected Message obtainMessage(int what, Object obj) {  
        Message msg;  
        if(handler!=null){  
            msg = handler.obtainMessage(what, obj);  
        }else{  
            msg = Message.obtain();  
            msg.what = what;  
            msg.obj = obj;  
        }  
        return msg;  
    }  
      
    protected void sendMessage(Message msg) {  
        if(handler!=null){  
            handler.sendMessage(msg);  
        }else{  
            // Synchronous fallback: the message runs on the caller's thread before this returns.
            handleMessage(msg);  
        }  
    }  
    
    private void handleMessage(Message msg) {  
        switch (msg.what) {  
	        case COMMITTASK_MSG:  
	        	((TaskBase)msg.obj).execute();
	            break;
	            
	        case NOTIGLOBALLISTENER_MSG:
	        	Object[] data = (Object[])msg.obj;
	        	// Listeners are called in attach order; if dispatchTo returns false, the rest are
	        	// skipped.
	        	for (int i = 0; i < listListener.size(); i++) {
		            XLOnUserListener listener = listListener.get(i);
		            if (!((TaskBase)data[0]/*task*/).dispatchTo(listener, (Bundle)data[1])) {
		            	break;
					}
		        }	
	        	break;
	
	        default:  
	            break;  
	    }  		
    }
       
    /**
     * MD5 of the peer id set by Init plus a fixed suffix, so it changes when the peer id does.
     */
    public String getPasswordCheckNum() {
		return MD5.encrypt(getPeerId() + "md51");
	}
    
    private synchronized boolean add3RDAppReq(String app_key,XLAppReq appReq) {
    	if (!TextUtils.isEmpty(app_key)) {
    		appIdToAction.put(app_key, appReq);
    		return true;
    	}
    	return false;
    }
    
    private synchronized boolean remove3RDAppReq(String app_key) {
    	if (!TextUtils.isEmpty(app_key)) {
    		appIdToAction.remove(app_key);
    		return true;
    	}
    	return false;
    }
    
    /**
     * An empty key always counts as not found.
     */
    private synchronized boolean find3RDAppReq(String app_key) {
    	if (!TextUtils.isEmpty(app_key)) {
    		return appIdToAction.containsKey(app_key);
    	}
    	
    	return false;
    }

    /**
     * Returns the app key when the Intent carries the remote-request flag plus an app key and
     * action, otherwise null.
     */
    private String X3rdAcceptFromRemoteApplication(Intent intent) {
		String appiID = null;
		do {
			if (null == intent) {
				break;
			}

			Bundle bundle = intent.getExtras();
			if (null == bundle) {
				break;
			}

			String fromWhat = bundle.getString("xlk_flag");
			if (TextUtils.isEmpty(fromWhat))
				break;

			// Any other flag value, including the reply flag, is rejected.
			if (0 != fromWhat.compareTo("xlk_req_from_remote_app"))
				break;

			String action = bundle.getString("xlk_action");
			String app_key = bundle.getString("xlk_appid");
			if (TextUtils.isEmpty(app_key)
					|| TextUtils.isEmpty(action))
				break;

			// A key that is already stored is returned as it is; the new Intent's values do not
			// replace the stored request.
			if (find3RDAppReq(app_key)) {
				appiID = app_key;
				break;
			}
			
			XLAppReq appReq = new XLAppReq();
			appReq.app_key = app_key;

			appReq.app_action = action;
			appReq.app_redirect = bundle.getString("xlk_redirect");

			appReq.app_name = bundle.getString("xlk_appname");
			appReq.app_ver = bundle.getString("xlk_appver");
			appReq.app_cookie = bundle.getInt("xlk_cookie");
			appReq.app_state = bundle.getString("xlk_state");

			// Cannot fail here, because the key was checked as non-empty above.
			add3RDAppReq(app_key, appReq);
			appiID = appReq.app_key;
			
		} while (false);
		
		return appiID;
	}
}

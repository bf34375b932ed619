/*
 * Singleton that fronts native member functions: login by username and password or by user id and
 * token, logout, and a member-info string. The private constructor runs native init once, when
 * getInstance first creates the instance. Native code reports results through onMemberNotify with
 * an event code and an error code, which are logged and then switched on by event.
 */
package com.alnolia.mediaserver.member;

import com.alnolia.tv.util.Logger;

public class MemberManager {
    private static final Logger LOG = Logger.getLogger(MemberManager.class);
    
    final public static int ERROR_SUCCESS = 0;
    final public static int ERROR_INVALID_USERNAME = 2;
    final public static int ERROR_INVALID_PASSWORD = 3;
    
    /**
     * Event codes that native code passes as the first argument of onMemberNotify; 2 has no
     * constant, so it and any other unlisted value are only logged.
     */
    private static final int EVENT_LOGIN_SUCCESS = 0;
    private static final int EVENT_LOGIN_FAILED = 1;
    private static final int EVENT_KICK_OUT = 3;
    private static final int EVENT_NEED_RELOGIN = 4;
    
    private MemberListener mMemberListener;
    
    private static MemberManager sInstance = null;
    /**
     * Synchronized so that concurrent first calls create one instance and run the native init only
     * once.
     */
    public static synchronized MemberManager getInstance() {
        if (sInstance == null) {
            sInstance = new MemberManager();
        }
        return sInstance;
    }
    
    public void setMemberListener(MemberListener listener) {
        mMemberListener = listener;
    }
    
    private MemberManager() {
        init();
    }
    
    public interface MemberListener {
        
    }
    
    // Called from native code.
    private void onMemberNotify(int event, int errorCode) {
        LOG.debug("member notify. event={} errorCode={}", event, errorCode);
        
        switch (event) {
            case EVENT_LOGIN_SUCCESS:
                if (mMemberListener != null) {
                    
                }
                break;
                
            case EVENT_LOGIN_FAILED:
                if (mMemberListener != null) {
                    
                }

                break;
                
            case EVENT_KICK_OUT:
                if (mMemberListener != null) {
                    
                }
                
                break;
                
            case EVENT_NEED_RELOGIN:
                if (mMemberListener != null) {
                    
                }
                
                break;
        }
    }
    
    private native void init();
    
    public native void login(String username, String password);
    
    public native void login(long userId, String token);
    
    public native void logout();
    
    public native String getMemberInfo();
}

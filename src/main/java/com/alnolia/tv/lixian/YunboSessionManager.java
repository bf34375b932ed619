/*
 * Keeps the XLYunboUtil session in line with the login state, using the logged-in user's id and
 * session. The constructor initializes it at once if a user is logged in, and registers for login
 * events. Each successful login initializes it again, and logout clears the flag and uninitializes
 * it.
 */
package com.alnolia.tv.lixian;

import android.content.Context;

import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;
import com.cyvolio.common.yunbo.XLYB_INITDATA;
import com.cyvolio.common.yunbo.XLYunboUtil;

public final class YunboSessionManager
  implements LoginManager.LoginListener
{
  static YunboSessionManager instance;
  private Context context;
  private LoginManager loginManager;
  private boolean initialized;
  private XLYunboUtil yunbo;
  int retryCount;

  YunboSessionManager(Context context)
  {
    this.context = context;
    this.retryCount = 0;
    this.loginManager = LoginManager.getInstance();
    if (this.loginManager.isLoggedIn())
      initYunbo();
    this.loginManager.addListener(this);
  }

  private void initYunbo()
  {
    User user = this.loginManager.getUser();
    this.yunbo = XLYunboUtil.getInstance();
    XLYB_INITDATA init = new XLYB_INITDATA();
    // user.id is parsed as a long, so a non-numeric id throws NumberFormatException here.
    init.userId = Long.parseLong(user.id);
    init.userSessionId = user.sessionId;
    init.userIsLogin = true;
    init.productName = TVKankanApplication.productName;
    init.productVer = new StringBuilder(String.valueOf(TVKankanApplication.versionCode)).toString();
    init.platform = 0;
    // Holds init's result, and logout resets it to false.
    this.initialized = this.yunbo.init(this.context, init);
    System.out.println(initialized);
  }

  @Override
public final void onLoginStart()
  {
  }

  @Override
public final void onLoginSuccess()
  {
    initYunbo();
  }

  @Override
public final void onLoginFailed(int errCode)
  {
  }

  @Override
public final void onLogout()
  {
    this.initialized = false;
    if (this.yunbo != null) this.yunbo.uninit();
  }
}

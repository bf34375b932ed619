/*
 * Installs itself as the process-wide default uncaught-exception handler, passes each non-null
 * throwable with the application context to an ExceptionListener, then hands the crash on to
 * whichever handler was installed before.
 */
package com.milevio.agent;

import android.content.Context;

import com.milevio.common.Logger;

/**
 * 异常捕获
 * 
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    private ExceptionListener listener;
    
    private Context appContext;
    
    private Thread.UncaughtExceptionHandler defaultHandler;
    
    public CrashHandler() { }
    
    public final void register(Context context) {
	// The check keeps a second register call from saving this handler as its own predecessor,
	// which would make uncaughtException call itself.
	if (Thread.getDefaultUncaughtExceptionHandler() != this) {
		this.appContext = context.getApplicationContext();
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
    }
    
    public final void setListener(ExceptionListener listener) {
	this.listener = listener;
    }
    
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
	if (throwable == null) {
		Logger.debug("MobclickAgent", "Exception is null in handleException");
	} else {
		// setListener must have been called before a crash arrives, as listener is used without a
		// null check.
		this.listener.onException(this.appContext, throwable);
	}
	if (this.defaultHandler != null) {
		this.defaultHandler.uncaughtException(thread, throwable);
	}
    }
}

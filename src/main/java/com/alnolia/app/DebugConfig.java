package com.alnolia.app;

import android.app.Application;
import android.content.Context;

import com.alnolia.common.AppSettings;
import com.alnolia.common.CoreInitializer;
import com.alnolia.data.local.KankanDatabaseHelper;
import com.alnolia.mediaserver.MediaServerManager;

/**
 * Base application that brings modules up in dependency order; subclasses supply their own
 * components through the two hooks.
 */
public abstract class DebugConfig extends Application
{
  public static boolean initialized = false;

  /** Shifts the focus blur by a few pixels (RootRelativeLayout). */
  public static boolean debugOffsetEnabled = false;

  /**
   * The initialization of an Application happens here.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    final Context context = getApplicationContext();

    // Set before AppSettings.init so the settings module starts in this mode.
    AppSettings.mode = 10;
    
    //initialize setting module
    AppSettings.init(context);

    //initialize core module
    CoreInitializer.init(context);
    
    //initialize local db module
    KankanDatabaseHelper.init(context);
    
    //initialize Media Server
    MediaServerManager.start(context);

    //initialize app level components
    this.initAppComponents();
  }

  /**
   * The resource release of an Application happens here.
   */
  @Override
  public void onTerminate()
  {
    super.onTerminate();

    // Teardown runs in reverse of startup: app components first, then the media server, then the
    // database.
    releaseAppComponents();

    //finalize Media Server
    MediaServerManager.stop();

    //close local db module
    KankanDatabaseHelper.fini();
    
    // Ends the process outright so no threads or static state survive into a reused process.
    this.justKillProcess();
  }
  
  private void justKillProcess()
  {
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  /**
   * Initialize components.
   */
  protected abstract void initAppComponents();

  /**
   * Release resources of components.
   */
  protected abstract void releaseAppComponents();
}

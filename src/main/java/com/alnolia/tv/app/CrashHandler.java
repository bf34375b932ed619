package com.alnolia.tv.app;

import android.content.Context;

import com.alnolia.data.local.CrashInfo;
import com.alnolia.data.local.CrashInfoDao;
import com.alnolia.tv.stat.CrashReport;
import com.alnolia.tv.stat.ReportSender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores an uncaught exception in the local database, then hands it on to the handler that was
 * set before; the stored crashes are sent as crash reports at a later start.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;

	private final Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler( Context context ) {
		// Keeps the application context, so the handler holds no activity.
		this.context = context.getApplicationContext();
		// Captures the handler set before this one. Construct this handler before installing it,
		// or it would capture itself.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException( Thread thread, Throwable ex ) {
		StringWriter log = new StringWriter();
		ex.printStackTrace( new PrintWriter( log ) );
		CrashInfo info = new CrashInfo();
		info.log = log.toString();
		info.version = TVKankanApplication.versionName;
		info.time = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US ).format( new Date() );
		// Written before the earlier handler runs, since that handler may end the process.
		new CrashInfoDao( context ).insert( info );

		if ( defaultHandler != null ) {
			defaultHandler.uncaughtException( thread, ex );
		}
	}

	/**
	 * Queues a crash report for every stored crash and removes it from the database.
	 */
	public static void sendPendingReports( Context context ) {
		CrashInfoDao dao = new CrashInfoDao( context );
		for ( CrashInfo info : dao.findAll() ) {
			ReportSender.getInstance().enqueue( new CrashReport( context, info.log ) );
			// Removed once queued, so each crash is queued only once.
			dao.deleteBy( "id", String.valueOf( info.id ) );
		}
	}
}

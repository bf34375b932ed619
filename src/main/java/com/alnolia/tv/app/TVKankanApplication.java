/*
 * Starts the app's shared modules when the process comes up and shuts them down on release,
 * through the initAppComponents and releaseAppComponents hooks inherited from DebugConfig. Startup
 * order matters: ModuleConfig is initialised before DownloadEngine, which receives
 * ModuleConfig.getConfig(), and the image loader is configured before any screen can display
 * images. Version, apk path and class name are copied into static fields, and the build type is
 * read from the signing certificate; only a FORMAL build installs CrashHandler. A poster drawable
 * is also kept on the application object so that activities such as AppStoreActivity can reuse it.
 */
package com.alnolia.tv.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.comscore.analytics.comScore;
import com.alnolia.app.DebugConfig;
import com.alnolia.tv.util.NetworkUtils;
import com.alnolia.tv.util.Logger;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.tv.download.DownloadTaskManager;
import com.alnolia.tv.download.storage.StorageManager;
import com.alnolia.tv.lixian.LixianManager;
import com.alnolia.tv.stat.ReportSender;
import com.alnolia.tv.update.ModuleConfig;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.util.PartnerInfo;
import com.alnolia.tv.util.PermissionManager;
import com.alnolia.tv.util.PlayerSettings;
import com.cyvolio.kankan.tv.R;

import java.io.File;

public class TVKankanApplication extends DebugConfig {
	private static final Logger logger = Logger
			.getLogger( TVKankanApplication.class );

	// / 当前application的版本号
	public static int versionCode;
	public static String versionName;
	// / 产品名: the application class name, as the cloud play SDK is told
	public static String productName;
	/**
	 * Starts as FORMAL and is replaced by detectBuildType during initAppComponents, so code that
	 * reads it before startup sees FORMAL.
	 */
	public static BuildType buildType = BuildType.FORMAL;
	// / application 的apk 所在目录
	public static String sourceDir;

	public enum BuildType {
		DEBUG, TEST, FORMAL;
	}

	@Override
	public void onLowMemory() {
		logger.d( "The overall memory is low, will clear the cache..." );
		ImageLoader.getInstance().clearMemoryCache();
		super.onLowMemory();
	}

	@Override
	protected final void initAppComponents() {
		// 初始化程序
		ModuleConfig.init( this );
		// Must follow ModuleConfig.init, because the engine is given the config that call
		// prepares.
		DownloadEngine.initialize( this, ModuleConfig.getConfig() );
		// 扫描存储设备
		StorageManager.getInstance( TVKankanApplication.this ).requestScan();
		// 初始化掌上看看报表发送lib
		ReportSender.initialize();
		// 初始化下载模块
		DownloadTaskManager.init( this );
		// 初始化生产渠道配置
		PartnerInfo.loadChannelCode( this );

		LoginManager.init( this );

		// 离线下载
		LixianManager.init( this );

		/**
		 * 初始化图片缓存配置
		 */
		boolean hasSDCard = Environment.MEDIA_MOUNTED.equals( Environment
				.getExternalStorageState() );
		// Ends up as the external app cache path when storage is mounted and getExternalCacheDir
		// returns non-null, and otherwise as the internal cache path.
		String dir = null;
		if ( hasSDCard ) {
			File cacheDir = getExternalCacheDir();
			if ( cacheDir != null ) {
				dir = cacheDir.getPath();
			}
		}
		if ( dir == null ) {
			dir = getCacheDir().getPath(); // data/data/{packagename}/cache
		}

		// init imageloader
		File cacheDir;
		if ( TextUtils.isEmpty( dir ) ) {
			cacheDir = null;
		} else {
			cacheDir = new File( dir + File.separator + "Images" );
		}

		// Nothing here creates the Images folder, so a candidate is used only if it already
		// exists. Otherwise the internal cache's Images folder is tried under the same rule, and
		// failing that the library's own cache directory.
		if ( cacheDir == null || ( !cacheDir.exists() ) ) {
			cacheDir = getCacheSubDir( this, "Images" );
		}
		if ( cacheDir == null || ( !cacheDir.exists() ) ) {
			/* 如果上面两个cacheDir不可用，则使用系统cache目录 */
			cacheDir = StorageUtils.getCacheDirectory( this, true );
		}

		/* 初始化ImageLoader */
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
		if ( bitmapConfig == null ) {
			throw new IllegalArgumentException( "bitmapConfig can't be null" );
		}
		// RGB_565 stores each pixel in 2 bytes instead of the 4 used by ARGB_8888, so a 400x600
		// poster takes 480,000 bytes rather than 960,000, at the cost of transparency.
		optionsBuilder.bitmapConfig( bitmapConfig );
		optionsBuilder.imageScaleType( ImageScaleType.IN_SAMPLE_INT );
		optionsBuilder.considerExifParams( false );
		optionsBuilder.showImageOnLoading( R.drawable.poster_default );
		optionsBuilder.showImageOnFail( R.drawable.poster_default );
		optionsBuilder.cacheInMemory( true );
		optionsBuilder.cacheOnDisk( true );
		DisplayImageOptions defaultOptions = optionsBuilder.build();

		// The disk cache has no size limit and names each file by the MD5 of its image URI; the
		// memory cache keeps only one decoded size per URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( this )
				.defaultDisplayImageOptions( defaultOptions )
				.diskCache(
						new UnlimitedDiskCache( cacheDir ) )
				.diskCacheFileNameGenerator(
						new Md5FileNameGenerator() )
				.denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init( config );

		// If the lookup throws, the static version, source and product fields keep their defaults
		// of 0 and null.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0 );
			if ( pinfo != null ) {
				versionCode = pinfo.versionCode;
				versionName = pinfo.versionName;
				sourceDir = pinfo.applicationInfo.sourceDir;
				productName = pinfo.applicationInfo.name;
			}
		} catch ( PackageManager.NameNotFoundException e ) {
			logger.logException( e );
		}

		// Decided before the check below, so DEBUG and TEST builds never install CrashHandler or
		// send pending reports.
		buildType = detectBuildType( this );

		if ( buildType == BuildType.FORMAL ) {
			Thread.setDefaultUncaughtExceptionHandler(
					new CrashHandler( this ) );
			if ( NetworkUtils.isNetworkAvailable( getApplicationContext() ) ) {
				CrashHandler.sendPendingReports( getApplicationContext() );
			}
		}

		comScore.setAppName( "android mobile" );

		// Required: set the context of the application
		comScore.setAppContext( this.getApplicationContext() );

		PermissionManager.getInstance().checkIpLocation();

		// 首次启动检测
		if( PlayerSettings.getInstance( TVKankanApplication.this ).preferences
				.getBoolean( "fist_time_launch_clear", false ) ){
			// A stored true sets the inherited initialized flag and is reset to false at once, so
			// this branch runs once each time the preference is set; an absent preference reads as
			// false.
			initialized = true;  // 首次启动
			PlayerSettings.getInstance( TVKankanApplication.this ).setFirstLaunchClear( false );
		}

	}

	@Override
	protected final void releaseAppComponents() {
		// Stops the modules started at startup; the download task manager is closed before the
		// download engine is shut down.
		ReportSender.destroy();
		DownloadTaskManager.close();
		DownloadEngine.shutdown();
		StorageManager.release();
		PermissionManager.getInstance().release();
		LoginManager.release();
	}

	/**
	 * Compares the hash code of the first signing certificate with three fixed constants and
	 * returns the matching type. An unmatched hash, an empty signature array or a failed package
	 * lookup all fall through to TEST.
	 */
	private static BuildType detectBuildType( Context context ) {
	    BuildType type = BuildType.TEST;

	    try {
	      PackageInfo pi = context.getPackageManager().getPackageInfo(
	    		  context.getPackageName(), PackageManager.GET_SIGNATURES );
	      // These locals are final and initialised with literals, which makes them compile-time
	      // constants and lets them serve as case labels.
	      final int DEBUG = 1472662116;
	      final int FORMAL = -1431552580;
	      final int TEST = -1829478571;

	      Signature[] arr = pi.signatures;
	      int length = arr.length;
	      if ( length > 0 ) {
		        Signature sig = arr[0];
		        int key = sig.hashCode();
		        switch ( key ) {
		        case DEBUG:
		          return BuildType.DEBUG;
		        case FORMAL:
		          return BuildType.FORMAL;
		        case TEST:
		          return BuildType.TEST;
		        }
	      }
	    } catch ( PackageManager.NameNotFoundException e ) {
	      e.printStackTrace();
	    }

	    return type;
	}

	// 缓存的海报图片
	private Drawable poster ;

	/**
	 * Returns null until a caller has stored a poster with setPoster; AppStoreActivity reads it as
	 * its placeholder.
	 */
	public final Drawable getPoster() {
		return poster;
	}

	public final void setPoster(Drawable poster) {
		this.poster = poster;
	}

	/**
	 * 获取application内部缓存目录下固定子目录
	 * 
	 * @param context
	 * @param sub
	 *            子目录
	 * @return 子目录
	 *
	 */
	private static File getCacheSubDir( Context context, String sub ) {
		// Only builds the File path under the internal cache and does not create the folder; any
		// exception while building it yields null.
		File subDir = null;
		try {
			subDir = new File( context.getCacheDir().getPath() + File.separator
					+ sub );
		} catch ( Exception ignored ) {

		}
		return subDir;
	}
}

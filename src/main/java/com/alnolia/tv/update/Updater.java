/*
 * Checks for a newer native library module and downloads it in the background. start() runs
 * UpdateInfoTask, which sends the OS release, local module version, device id and channel code to
 * DataProxy. If the reply's update flag is true, its onPostExecute starts SoDownloadTask with that
 * reply. The download is written to a ".tmp" file beside the so path, MD5-checked, renamed over
 * the so file, and then the version file is rewritten. stop() cancels whichever tasks are still
 * referenced.
 */
package com.alnolia.tv.update;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.ModuleUpdateInfo;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.EpisodeUtil;
import com.alnolia.tv.util.PartnerInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;

public class Updater
{
	private Context context = null;
	
	private static final Logger log = Logger.getLogger(Updater.class);
	
	private UpdateInfoTask infoTask = null;
	private SoDownloadTask soTask = null;
	
	
	public Updater(Context ctx)
	{
		this.context = ctx;
	}
	
	/**
	 * Streams the file in 8 KB chunks through MD5 and returns the digest as lowercase hex; a
	 * missing MD5 provider surfaces as IOException.
	 */
	private static String fileMd5(File file) throws IOException
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e.getMessage());
		}
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest())
		{
			// Masking turns a signed byte such as -1 into 255, giving "ff"; a value of 10 gives
			// "a", so a zero is prepended to keep two digits per byte.
			String hex = Integer.toHexString(b & 0xff);
			if (hex.length() == 1)
			{
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void start()
	{
		log.info("start to load module update info.");
		infoTask = new UpdateInfoTask();
		// Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on it runs them
		// serially, so the thread pool is named explicitly.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			infoTask.execute();
		}
		else
		{
			infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	public final void stop()
	{
		if (infoTask != null)
		{
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no download is
			// launched after this.
			infoTask.cancel(true);
			
			infoTask = null;
		}
		
		if(soTask != null)
		{
			soTask.abort();
			
			soTask = null;
		}
	}
	
	private final class UpdateInfoTask extends
			AsyncTask<Object, Integer, ModuleUpdateInfo>
	{

		@Override
		protected final ModuleUpdateInfo doInBackground(Object... params)
		{
			ModuleUpdateInfo updateInfo = null;

			String osversion = Build.VERSION.RELEASE; 

			String version = ModuleConfig.getLocalInfo().version;
			updateInfo = DataProxy.getInstance().getModuleUpdateInfo(osversion,
					version, AppUtils.getDeviceId(context), PartnerInfo.getChannelCode());

			return updateInfo;
		}

		@Override
		protected final void onPostExecute(ModuleUpdateInfo response)
		{
			log.info("finish load module update info. update={}",
					(response != null ? response.update : "null"));
			
			// A null reply or a false flag ends the update here.
			if (response != null && response.update == true)
			{
				log.info("start to load so.");
				soTask = new SoDownloadTask();
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					soTask.execute(response);
				}
				else
				{
					soTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
				}
			}
		}
	}
	
	private final class SoDownloadTask extends AsyncTask<ModuleUpdateInfo, Void, Void>
	{
		/**
		 * Shared between the copy in doInBackground and abort(), which marks it cancelled.
		 */
		private DownloadState progress= new DownloadState();
		
		@Override
		protected final Void doInBackground(ModuleUpdateInfo... infos)
		{
			ModuleUpdateInfo info = null;
			if(infos != null && infos.length == 1)
			{
				info = infos[0];
			}
			
			if (info != null)
			{
				InputStream is = null;
				try
				{
					is = EpisodeUtil.openStream(info.url);
					if (is != null)
					{
						File soFile = new File(ModuleConfig.getSoPath());
						File tmpFile = new File(soFile.getPath() + ".tmp");
						// Removes a leftover temporary file from an earlier run before the new
						// copy.
						if(tmpFile.exists())
						{
							tmpFile.delete();
						}
						
						AppUtils.saveToFile(is, tmpFile, progress);
						// A missing expected MD5 counts as a mismatch and discards the file; when
						// cancelled, neither branch runs and the temporary file stays.
						if (progress.state != DownloadState.STATE_CANCELLED
								&& (info.md5 == null
										|| !fileMd5(tmpFile).equalsIgnoreCase(info.md5.trim())))
						{
							tmpFile.delete();
							log.info("so md5 mismatch, discarded.");
						}
						else if (progress.state != DownloadState.STATE_CANCELLED
								&& tmpFile.renameTo(soFile))
						{
							FileWriter fw = new FileWriter(
									ModuleConfig.getVersionPath());
							BufferedWriter bw = new BufferedWriter(fw);
							// Written as two lines, e.g. "version:2" then "md5:<hash>", describing
							// what now sits at the so path.
							bw.write("version:" + info.version);
							bw.write("\n" + "md5:" + info.md5);
							bw.close();
							fw.close();

							log.info("load so completed.");
						}
					}
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			return null;
		}
		
		public final void abort()
		{
			progress.state = DownloadState.STATE_CANCELLED;
			cancel(true);
		}
	}

}

/*
 * Static helpers for an Android TV app: formatting durations and file sizes, looking up device
 * identity values, detecting the first run of a new version, installing APKs, hashing strings,
 * checking native-library support, and copying streams with optional progress messages to a
 * Handler. The MAC address, version name and device id are kept in static fields once a lookup
 * succeeds, and later calls return them without asking the system again. init, prepare and preload
 * only warm these caches or the first-run state. isFirstRun caches its answer for the process, so
 * the stored version is compared only on the first call.
 */
package com.alnolia.tv.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.update.DownloadState;
import com.alnolia.tv.update.VersionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.util.InetAddressUtils;

public class AppUtils {

    private static final Logger LOG = Logger.getLogger(AppUtils.class);
    /**
     * One Toast is shared by every showToast call, so a new message replaces the text of the one
     * already on screen instead of stacking another.
     */
    private static Toast toast = null;

    /**
     * These caches start as null, meaning "not looked up yet"; a lookup that fails or gets a null
     * context leaves them null, so the next call tries again.
     */
    private static String macAddress = null;
    private static String cachedAddress = null;
    private static String versionName = null;
    private static String deviceId = null;

    static List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
    static int counter = 0;

    private static AlertDialog dialog = null ;

    /**
     * -1 means isFirstRun has not checked yet, 0 means the stored version matched the current one,
     * and 1 means it differed and was overwritten.
     */
    private static int compatibleState = -1;

    private static Set<String> nameSet = new HashSet<String>();




    /**
     * Takes milliseconds and drops the leftover milliseconds by integer division; for example
     * 3,725,000 ms becomes 3725 s, then hour 1, minute (3725-3600)/60 = 2, second 125 % 60 = 5,
     * giving "01:02:05". Hours are not wrapped at 24.
     */
    public static String formatDuration(int duration) {
        duration /= 1000;
        int hour = duration / 3600;
        int minu = (duration - hour * 3600) / 60;
        int second = (duration - hour * 3600) % 60;

        return String.format(Locale.US, "%02d:%02d:%02d", hour, minu, second);
    }

    /**
     * Returns the first non-loopback IPv4 address found across all interfaces in enumeration
     * order, skipping IPv6; null if there is none or the interfaces cannot be listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String hostAddress = inetAddress.getHostAddress();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
                        if (isIPv4)
                            return hostAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            LOG.e(ex.toString());
        }
        return null;
    }

    public static void showToast(Context context, String str, int duration) {
        // The context and duration are only used when the Toast is first built; later calls keep
        // the first duration and only change the text.
        if (toast == null) {
            toast = Toast.makeText(context, str, duration);
        }
        toast.setText(str);
        toast.show();
    }

    /***
     * 格式化参数文件的大小
     * @param frac e.g. frac = 1, 1.2KB; frac = 2, 1.23KB; frac = 0, 1KB
     */
    public static String formatSize(long length, int frac) {
        int factor = 0;
        int s = 1;
        String prefix = "K";

        double org = length;
        // Counts how many times the size divides by 1024, e.g. 1536 gives length 1 and factor 1,
        // so the unit is KB and the value is 1536 / 1024 = 1.5.
        while (length / 1024 > 0) {
            length /= 1024;
            factor++;
        }

        switch (factor) {
            case 0:
                prefix = "B";
                s = 1;
                break;
            case 1:
                prefix = "KB";
                s = 1024;
                break;
            case 2:
                prefix = "M";
                s = 1024 * 1024;
                break;
            case 3:
                prefix = "G";
                s = 1024 * 1024 * 1024;
                break;
            default:
                prefix = "M";
                s = 1;
                break;
        }

        // Uses the saved original length because the loop above has divided length down.
        double result = org / s;

        String resultString = Double.toString(result);
        // With frac 0 the fraction is cut off, not rounded: 1.9 KB becomes "1KB".
        if (frac == 0) {
            int index = resultString.indexOf('.');
            if (-1 == index) {
                resultString += prefix;
            } else {
                resultString = resultString.substring(0, index) + prefix;
            }
        } else {
            int index = resultString.indexOf('.');
            if (-1 == index) {
                resultString += prefix;
            } else {
                // If the string already has no more than frac digits after the point, it is used
                // whole, e.g. "1.5" with frac 2 stays "1.5KB".
                int newCount = index + 1 + frac; // 1 for '.' char
                if (resultString.length() <= newCount) {
                    resultString += prefix;
                } else {
                    // we need one more digit as the integer part if it's case: 99.9KB
                    if (index < 4) {
                        ++index;
                    }
                    // keep the result at most 5 characters before the unit, without a trailing '.'
                    if (index + frac < 6) {
                        newCount = index + frac;
                    } else {
                        // A long fraction is capped at five characters, e.g. "12.3456" with frac 3
                        // gives newCount max(3, 5) = 5, so "12.34".
                        newCount = Math.max(index, 5);
                    }
                    if (resultString.charAt(newCount - 1) == '.') {
                        --newCount;
                    }
                    resultString = resultString.substring(0, newCount) + prefix;
                }
            }
        }
        return resultString;
    }


    private static void copyWithProgress(InputStream input,OutputStream output,Handler progress, DownloadState state) throws IOException{

        int progressLength = 0;
        BufferedInputStream in = new BufferedInputStream(input);
        BufferedOutputStream out = new BufferedOutputStream(output);
        byte[] buffer = new byte[1024];
        int len;
        int count = 0;
        // The state is checked before every 1 KB read, so another thread changing it away from
        // STATE_GOING stops the copy after the chunk in progress.
        while(state.state== DownloadState.STATE_GOING &&(len = in.read(buffer))!=-1){
            out.write(buffer,0,len);
            out.flush();
            progressLength += len;
            // Reports every 100 reads, not every 100 KB, because a read may return fewer than 1024
            // bytes; arg1 is the running total in whole KB.
            if( 0 == (++count % 100) ){
                if(progress!=null){
                    Message msg = progress.obtainMessage(123);
                    msg.arg1 = progressLength /1024 ;
                    progress.sendMessage(msg);
                }
            }
        }

        // Sends a final total only if the last batch was not reported already and the copy was not
        // stopped; a stopped copy sends no final message.
        if(state.state == DownloadState.STATE_GOING && 0 != (count % 100) ){
            if(progress!=null){
                Message msg = progress.obtainMessage(123);
                msg.arg1 = progressLength /1024 ;
                progress.sendMessage(msg);
            }
        }

        // Closing the buffered wrappers also closes the caller's input stream and the given output
        // stream.
        in.close();
        out.close();
    }

    /**
     * Creates or truncates the file and copies into it; the input stream is closed by the copy, so
     * callers must not reuse it.
     */
    public static void saveToFile(InputStream input, File file, Handler progress, DownloadState state) throws IOException {
        FileOutputStream fileoutput = new FileOutputStream(file);
        copyWithProgress(input, fileoutput, progress, state);
        fileoutput.close();
    }

    public static void saveToFile(InputStream input, File file, DownloadState state) throws IOException {
        FileOutputStream fileoutput = new FileOutputStream(file);
        copyWithProgress(input, fileoutput, null, state);
        fileoutput.close();
    }

    public static String getMacAddress(Context context){
        if(null!=macAddress){
            return macAddress;
        }

        if(null!=context){
            WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if(null!=wifimanager&&null!=wifimanager.getConnectionInfo()){
                // Appends a fixed suffix and removes separators before uppercasing, e.g.
                // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF004V". If the platform returns a null
                // address, concatenation yields the text "null" plus the suffix, which is then
                // cached.
                macAddress= wifimanager.getConnectionInfo().getMacAddress();
                macAddress= macAddress +"004V";
                macAddress= macAddress.replaceAll(":","");
                macAddress= macAddress.replaceAll(",","");
                macAddress= macAddress.replaceAll("[.]","");
                macAddress= macAddress.toUpperCase(Locale.getDefault());
            }
        }

        return macAddress;
    }

    public static String getVersionName(Context context) {
        // A null context returns whatever is cached (possibly null) without a lookup; a failed
        // lookup leaves versionName null so the next call retries.
        if (null != versionName || null == context) {
            return versionName;
        }
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getDeviceId(Context context) {
        if(null!=deviceId || null == context){
            return deviceId;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(null!=telephonyManager){
            deviceId = telephonyManager.getDeviceId();
        }

        // When there is no telephony service or it gives no id, a fixed fallback string is cached,
        // so this never returns null once called with a non-null context.
        if(null==deviceId){
            deviceId ="000000000000000";
        }

        return deviceId;
    }

    public static boolean isAppInstalled(Context context,String packageName){
        boolean ret = false;
        try{
            // A null or empty package name returns false without a lookup; an uninstalled package
            // throws NameNotFoundException, which also ends in false.
            if(!TextUtils.isEmpty(packageName) && context.getPackageManager().getPackageInfo(packageName, 0) != null)
                ret = true;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return ret;
    }

    public static void installApk(Context context,File file){
        // A missing file or null argument makes this a silent no-op; a failure to start the
        // installer activity is printed and swallowed.
        if(null==context || null==file|| !file.exists()){
            return;
        }
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isFirstRun(Context context){

        // Only the first call per process reads and writes preferences; every later call returns
        // the cached answer.
        if(compatibleState==-1){
            compatibleState = 0;

            SharedPreferences settings = context.getSharedPreferences("settings", context.MODE_PRIVATE);
            //判断是否初次启动
            String last_app_version = settings.getString("version","");
            String cur_app_version = VersionHelper.getVersionName(context);

            // An absent key reads as "", so a fresh install also counts as a first run. Because
            // the new version is written at once, the answer stays true for the rest of this
            // process (stored "1.0", current "1.1" gives true until restart) and is false on the
            // next launch.
            if(!last_app_version.equals(cur_app_version)){
                compatibleState = 1;
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("version", cur_app_version);
                editor.commit();
            }
        }

        return compatibleState!=0;
    }

    /**
     * Reads the version name and device id once, off the UI thread, for the later callers.
     */
    public static void init(Context context) {
        // A null context leaves both caches unset, so the getters look them up again on their next
        // call.
        getVersionName(context);
        getDeviceId(context);
    }

    /**
     * Settles whether this is the first run of this version before anything else asks.
     */
    public static void prepare(Context context) {
        // The result is discarded; the point is that the stored version gets overwritten here,
        // before any other caller can read it.
        isFirstRun(context);
    }

    /**
     * Reads the MAC address once for the later callers.
     */
    public static void preload(Context context) {
        getMacAddress(context);
    }

    /**
     * The key that identifies this app to the statistics server: its package name.
     */
    public static String getAppKey(Context context) {
        return context.getPackageName();
    }

    /**
     * The partner channel code (PartnerInfo) in hex, e.g. "60100001".
     */
    public static String getChannelCode(Context context) {
        // toHexString gives lowercase digits with no leading zeros, and a negative code comes out
        // as eight hex digits of its two's-complement form.
        return Integer.toHexString(PartnerInfo.getChannelCode());
    }

    /**
     * True on a television (UI mode type).
     */
    public static boolean isTv() {
        // Masks uiMode down to its type bits, read from the system resources instead of a caller's
        // context.
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Nothing here can pay or sign up for VIP, so paid titles stay locked.
     */
    public static boolean isVip() {
        return false;
    }

    public static boolean isPaymentEnabled() {
        return false;
    }

    /**
     * The web download page is offered once.
     */
    public static boolean shouldPromptWebDownload(Context context) {
        // An absent key reads as false, so this returns true until markWebDownloadPrompted stores
        // true.
        return !context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("web_download_prompted", false);
    }

    public static void markWebDownloadPrompted(Context context) {
        // commit writes synchronously, so the flag is on disk before this returns.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("web_download_prompted", true).commit();
    }

    public static void markIncompatible(Context context){
        // The flag lives in its own "compatible" preferences file and defaults to true; nothing
        // here sets it back, so once marked it stays false across launches.
        SharedPreferences settings = context.getSharedPreferences("compatible", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("compatible",false);
        editor.commit();
    }

    public static boolean isCompatible(Context context){
        SharedPreferences settings = context.getSharedPreferences("compatible", context.MODE_PRIVATE);
        return settings.getBoolean("compatible",true);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes; if either exception is caught
     * the digest stays empty and the result is "".
     */
    public static String md5(final String str) {
        byte[] digest = new byte[0];
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes("UTF-8"));
            digest = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            LOG.error(e);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e);
        }

        StringBuilder hexString = new StringBuilder(digest.length * 2);
        for (byte aDigest : digest) {
            // Pads single-digit bytes so each byte always gives two characters, e.g. 0x0a becomes
            // "0a", not "a".
            if ((aDigest & 0xFF) < 0x10)
                hexString.append("0");
            hexString.append(Integer.toHexString(aDigest & 0xFF));
        }
        return hexString.toString();
    }


    /**
     * Below API 9 and on ABIs other than armeabi-v7a and x86 this returns false.
     */
    public static boolean supportsNeon() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        boolean neon = false;
        if (Build.CPU_ABI.equals("armeabi-v7a")) {
            File f = new File("/proc/cpuinfo");
            if (f.exists()) {
                FileInputStream is = null;
                StringWriter sw = new StringWriter();
                try {
                    is = new FileInputStream(f);
                    IOUtils.copy(is, sw);
                    // Any occurrence of "neon" in /proc/cpuinfo counts; a read error is swallowed
                    // and leaves the result false.
                    neon = sw.toString().contains("neon");
                } catch (IOException e) {
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } else if (Build.CPU_ABI.equals("x86")) {
            // On x86 the answer is whether the APK ships x86 native libraries, not a CPU feature
            // check.
            neon = hasX86Library();
        }
        return neon;
    }

    private static boolean hasX86Library() {
        boolean rv = false;

        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(
                    new FileInputStream(TVKankanApplication.sourceDir));

            ZipEntry entry;
            // Stops at the first entry whose path contains "lib/x86/"; "lib/x86_64/" entries do
            // not match that text.
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.getName().contains("lib/x86/")) {
                    rv = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            LOG.error(e);
        } catch (IOException e) {
            LOG.error(e);
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ignored) {

                }
            }
        }

        return rv;
    }

    /**
     * Copies in 8 KB chunks and always closes both streams, even on failure. Read or write errors
     * are printed, not thrown, so the caller cannot tell a partial copy from a full one.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        try {
            try {
                byte[] buf = new byte[8192];
                int n = -1;
                while ((n = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, n);
                    out.flush();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

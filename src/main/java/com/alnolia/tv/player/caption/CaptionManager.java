/*
 * Singleton that finds, downloads and parses the caption file for the current video.
 * CaptionListThread fills captionList from database records for videoFilename, or fetches it
 * through DataProxy and stores it. loadCurrentCaption maps the chosen caption to a cache file
 * named by the MD5 of its sname, downloads it on a DownloadThread if the file is absent, and hands
 * it to loadFileToDB. loadFileToDB picks a parser by suffix, decides the charset, fills
 * parsedCaptions and reports a LoadState through the caller's listener. The object's monitor
 * orders loadCurrentCaption against the work after each download, and CaptionTextView reads
 * parsedCaptions and state from this same instance.
 */
package com.alnolia.tv.player.caption;

import android.content.Context;
import android.util.Log;

import com.alnolia.data.local.CaptionListRecord;
import com.alnolia.data.local.CaptionListRecordDao;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.VideoCaption;
import com.alnolia.tv.data.VideoCaptionList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class CaptionManager {
    Context context;

    /**
     * The same array as captionList.sublist once CaptionListThread has filled it from either
     * source.
     */
    VideoCaption[] captionArray;
    /**
     * 当前正在选中的字幕对象
     */
    public VideoCaption selectedCaption;
    /**
     * Together with languageCode and movieId, used only as query parameters for
     * DataProxy.getCaption when the database holds no list for videoFilename.
     */
    public String videoSourceId;
    /**
     * 当前影片文件名
     */
    public String videoFilename;

    public String languageCode;
    public String movieId;

    /**
     * IDLE while a caption is loading, SUCCESS or FAIL after parsing, NO_SUPPORT for unhandled
     * suffixes, CLOSE when captions are turned off.
     */
    public enum LoadState {
        IDLE, SUCCESS, FAIL, NO_SUPPORT, CLOSE
    }

    public interface CaptionStateListener {
        void onStateChanged(LoadState state);
    }

    public interface CaptionListener {
        void onClose();

        void onSelect(VideoCaption mCaption);
    }

    /**
     * 异步线程下载字幕并解析
     */
    final class DownloadThread extends Thread {
        private String path;
        private VideoCaption caption;
        private CaptionStateListener stateListener;

        public DownloadThread(String localPath, VideoCaption caption, CaptionStateListener stateListener) {
            path = localPath;
            this.caption = caption;
            this.stateListener = stateListener;
        }

        /**
         * Runs off the UI thread: it downloads first, then, under the manager's monitor, parses
         * and updates the database only if its caption is still the selected one.
         */
        @Override
        public final void run() {
            // Runs without holding the manager's monitor, so a new selection can be made while the
            // file is fetched.
            downloadFile(path, caption.surl);

            synchronized (CaptionManager.this) {
                // A newer selection replaced this caption during the download; the file stays in
                // the cache, so selecting this caption again finds it and parses it directly.
                if (caption != selectedCaption) {
                    return;
                }
                loadFileToDB(path, stateListener);

                // Runs only while the thread's own caption is still the selected one. It relies
                // on recordDao being set by CaptionListThread.
                CaptionListRecord mCaptionRecord = new CaptionListRecordDao(context).findBy("scid", selectedCaption.scid);
                if (mCaptionRecord != null) {
                    selectedCaption.isDownloaded = true;
                    mCaptionRecord.isDownloaded = 1;
                    Log.d("capdebug", "=====更新字幕列表:id===" + recordDao.saveCaptions(mCaptionRecord) + ",字幕已下载："
                            + mCaptionRecord.isDownloaded + ",字幕已选中：" + mCaptionRecord.isSelected);
                }
                // caption.filename holds the video file name here (set when the list was built),
                // which is the key markSelected looks records up by.
                markSelected(caption.filename);
            }
        }

    }

    /**
     * 字幕列表线程, 从网络获取或者数据库读取
     */
    public final class CaptionListThread extends Thread {

        /**
         * Fills captionList and captionArray for videoFilename. markSelected indexes
         * captionList.sublist, so this thread must have finished before a selection is marked.
         */
        @Override
        public final void run() {

            // Kept in the field because DownloadThread later saves the downloaded flag through it.
            recordDao = new CaptionListRecordDao(context);
            List<CaptionListRecord> record = recordDao.getVideoCaptionByName(videoFilename);

            // Stored records take precedence; the network is queried only when none exist for this
            // video.
            if (record != null && record.size() != 0) {
                // 从数据库获取字幕列表
                captionList = new VideoCaptionList();
                captionArray = new VideoCaption[record.size()];
                for (int i = 0; i < record.size(); i++) {
                    CaptionListRecord vcr = record.get(i);
                    VideoCaption tmp = new VideoCaption();
                    tmp.filename = vcr.filename;
                    tmp.scid = vcr.scid;
                    tmp.surl = vcr.surl;
                    tmp.sname = vcr.sname;
                    tmp.language = vcr.language;
                    tmp.path = vcr.filepath;

                    // The database keeps flags as 0 or 1 ints; any non-zero value counts as
                    // downloaded.
                    if (vcr.isDownloaded == 0) {
                        tmp.isDownloaded = false;
                    } else {
                        tmp.isDownloaded = true;
                    }

                    captionArray[i] = tmp;
                    Log.d("capdebug", "从数据库获取字幕列表 :字幕已下载===" + tmp.isDownloaded + ",字幕已选中===" + tmp.isSelected);
                }
                captionList.sublist = captionArray;
            } else {
                // 从网络获取字幕列表
                Log.d("capdebug", "==========从网络获取字幕列表==============");
                // A null result or an empty sublist leaves captionArray as it was and only logs.
                captionList = DataProxy.getInstance().getCaption(movieId, languageCode, videoSourceId);
                if (captionList != null && captionList.sublist.length != 0) {
                    captionArray = captionList.sublist;
                    // 保存字幕列表到数据库
                    for (VideoCaption caption : captionArray) {
                        CaptionListRecord newRecord = new CaptionListRecord();
                        // Each caption's filename is overwritten with the video file name so the
                        // saved records can be found again by getVideoCaptionByName.
                        caption.filename = videoFilename;
                        newRecord.filename = caption.filename;
                        newRecord.scid = caption.scid;
                        newRecord.surl = caption.surl;
                        newRecord.sname = caption.sname;
                        newRecord.language = caption.language;
                        newRecord.isSelected = 0;
                        // The download flag comes from any existing record with the same scid;
                        // newRecord is saved with isDownloaded 0 when no record exists.
                        CaptionListRecord stored = recordDao.findBy("scid", caption.scid);
                        if (stored != null) {
                            if (stored.isDownloaded == 0) {
                                caption.isDownloaded = false;
                                stored.isDownloaded = 0;
                            } else {
                                caption.isDownloaded = true;
                                stored.isDownloaded = 1;
                            }
                        } else {
                            caption.isDownloaded = false;
                            newRecord.isDownloaded = 0;
                        }
                        if (recordDao != null) {
                            Log.d("capdebug", "保存网络字幕列表=" + recordDao.saveCaptions(newRecord) + ",字幕已下载===" + newRecord.isDownloaded + ",字幕已选中===" + newRecord.isSelected);
                        }
                    }
                } else {
                    Log.d("capdebug", "=============本影片暂无字幕列表================");
                }
            }
        }

    }

    /**
     * Null until CaptionListThread has run.
     */
    CaptionListRecordDao recordDao;
    public CaptionListener listener;
    public VideoCaptionList captionList;
    private static CaptionManager instance;
    /**
     * Result of the last loadFileToDB; CaptionTextView holds a reference to this same list object.
     */
    List<Caption> parsedCaptions;
    /**
     * Read by CaptionTextView to decide whether captions are shown at all.
     */
    public LoadState state = LoadState.IDLE;

    private CaptionManager(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept for the instance's lifetime; later calls return the
     * same instance and ignore their argument.
     */
    public static CaptionManager getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionManager(context);
        }
        return instance;
    }

    /**
     * 加载当前选中的字幕
     * 
     * @param mCaption 当前选中的字幕
     * @param stateListener 字幕状态监听
     */
    public final synchronized void loadCurrentCaption(VideoCaption mCaption, CaptionStateListener stateListener) {
        // Runs under the manager's monitor, which DownloadThread also takes. It sets
        // selectedCaption, then either closes captions or derives a cache path and parses the file
        // now if present, or after a background download.
        Log.d("capdebug", "==========加载当前选中的字幕==============");
        selectedCaption = mCaption;
        // A caption without a filename is the "off" choice: selection is cleared and, only when a
        // listener is set, the state becomes CLOSE and every list entry is unselected.
        if (selectedCaption.filename == null) {
            selectedCaption = null;
            // 直接关闭字幕
            if (listener != null) {
                listener.onClose();
                state = LoadState.CLOSE;
                stateListener.onStateChanged(LoadState.CLOSE);

                if (captionList != null && captionList.sublist != null) {
                    for (int i = 0; i < captionList.sublist.length; i++) {
                        captionList.sublist[i].isSelected = false;
                    }
                }
            }
        } else {
            // IDLE marks loading in progress; the final state comes from loadFileToDB or from the
            // no-extension branch below.
            state = LoadState.IDLE;
            // Cache files sit directly in the app cache directory, which is created if missing.
            String localPath = context.getCacheDir().getPath() + "/";
            File localPathfile = new File(localPath);
            if (!localPathfile.exists()) {
                localPathfile.mkdirs();
            }
            int extindex = selectedCaption.sname.lastIndexOf(".");
            if (extindex >= 0 && extindex <= selectedCaption.sname.length()) {
                // Example: sname "movie.srt" gives extindex 5, extension ".srt" and the path
                // <cacheDir>/<MD5 hex of "movie.srt">.srt, so captions with equal snames share one
                // cache file.
                String keyString = md5Hex(selectedCaption.sname);
                String extString = selectedCaption.sname.substring(extindex);
                String downloadPath = localPath + keyString + extString;
                // Set before onSelect so the listener already sees where the file will be.
                selectedCaption.path = downloadPath;
                if (listener != null) {
                    listener.onSelect(selectedCaption);
                }
                Log.d("capdebug", "mCurrentCatpion.isDownloaded==" + selectedCaption.isDownloaded);
                // The presence of the file alone decides whether to download; a failed download
                // leaves no file.
                if (!new File(downloadPath).exists()) {
                    Log.d("capdebug", "==========当前选中的字幕文本未下载到本地==============");
                    // On this branch parsing and marking happen on the thread after the download;
                    // when the file exists they run synchronously below, still under this method's
                    // lock.
                    new DownloadThread(downloadPath, selectedCaption, stateListener).start();

                } else {
                    // 解析已经下载的字幕
                    loadFileToDB(downloadPath, stateListener);
                    // 同步选中字幕
                    markSelected(selectedCaption.filename);
                    Log.d("capdebug", "==========当前选中的字幕文本已下载到本地==" + selectedCaption.isDownloaded);
                }
            } else {
                // No dot in sname: captions are closed and FAIL is reported.
                listener.onClose();
                state = LoadState.FAIL;
                stateListener.onStateChanged(LoadState.FAIL);
            }
        }
    }

    /**
     * Rewrites isSelected for every record of the given video so only the record whose scid
     * matches selectedCaption holds 1, and mirrors it into captionList.sublist by the same index;
     * this assumes the DAO returns records in the order and count of sublist.
     */
    private void markSelected(String videoFilename) {
        CaptionListRecordDao recordDao = new CaptionListRecordDao(context);
        List<CaptionListRecord> result = recordDao.getVideoCaptionByName(videoFilename);
        CaptionListRecord mCaptionRecord = null;
        int len = 0;
        if (result != null) {
            len = result.size();
            for (int i = 0; i < len; i++) {
                mCaptionRecord = result.get(i);
                if (mCaptionRecord.scid.equals(selectedCaption.scid)) {
                    captionList.sublist[i].isSelected = true;
                    mCaptionRecord.isSelected = 1;
                } else {
                    captionList.sublist[i].isSelected = false;
                    mCaptionRecord.isSelected = 0;
                }
                // Every record is saved back, including unchanged ones.
                recordDao.saveCaptions(mCaptionRecord);
                Log.d("capdebug", "onClick===mVideoCaptionList.sublist[i]:" + captionList.sublist[i].isSelected);
            }
        }
    }

    /**
     * HttpClient 方式下载文件
     * @param url 文件url
     * @param fileName  文件名称
     */
    static boolean downloadFile(final String fileName, final String url) {
        // Returns false on a non-200 status or a network error. A read error mid-stream removes
        // the partial file and returns false.
        boolean flag = true;
        // 下载函数

        try {
            // A new client per call; the request is a plain GET of the caption's surl.
            HttpGet getmethod = new HttpGet(url);// 根据需要来下载文件的地址生产一个http下载链接
            HttpClient httpclient = new DefaultHttpClient();// 建立一个新的请求客户端

            HttpResponse response = httpclient.execute(getmethod);// 执行上面的下载动作，把抓取的内容放到response中

            // Only a 200 response writes the file; any other status returns false without creating
            // it.
            if (200 == response.getStatusLine().getStatusCode()) {

                InputStream inputstream = response.getEntity().getContent();// 从response中取得数据流

                FileOutputStream fileoutputstream = new FileOutputStream(new File(fileName));
                // Copies in 1024-byte chunks until read reports the end of the stream.
                byte[] tmp = new byte[1024];
                int l;
                try {
                    while ((l = inputstream.read(tmp, 0, 1024)) > 0) {

                        fileoutputstream.write(tmp, 0, l);
                    }
                    Log.d("capdebug", "============下载完字幕============");
                } catch (IOException e) {
                    e.printStackTrace();
                    flag = false;
                }

                // Both streams are closed before a partial file is deleted.
                inputstream.close();
                fileoutputstream.flush();
                fileoutputstream.close();
                if (!flag) {
                    new File(fileName).delete();
                }
            } else {
                flag = false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            flag = false;
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * 根据字幕类型选择合适解析器进行字幕解析
     * 
     * @param path 文件路径
     * @param stateListener 字幕状态监听
     */
    public final void loadFileToDB(String path, CaptionStateListener stateListener) {
        // Chooses a parser from the path suffix, picks the charset, replaces parsedCaptions, and
        // reports SUCCESS when at least one caption was parsed and FAIL otherwise; unsupported
        // suffixes return early with NO_SUPPORT.
        int viewIndex = -1;
        String caption_code_type = "UTF-8";
        CaptionParser captionParser;
        // Suffixes are matched without a dot, e.g. "a.srt" and "subsrt" both select
        // SrtSubtitleParser.
        if (path.endsWith("srt") || path.endsWith("chs")) {
            captionParser = new SrtSubtitleParser();
        } else if (path.endsWith("ssa") || path.endsWith("ass")) {
            captionParser = new AutoSubtitleParser();
        } else if (path.endsWith("xml")) {
            // 释放当前字幕
            listener.onClose();
            // 设置当前字幕状态为不支持状态
            state = LoadState.NO_SUPPORT;
            stateListener.onStateChanged(LoadState.NO_SUPPORT);
            return;
        } else if (path.endsWith("scc")) {
            listener.onClose();
            state = LoadState.NO_SUPPORT;
            stateListener.onStateChanged(LoadState.NO_SUPPORT);
            return;
        } else if (path.endsWith("stl")) {
            listener.onClose();
            state = LoadState.NO_SUPPORT;
            stateListener.onStateChanged(LoadState.NO_SUPPORT);
            return;
        } else {
            // Unknown suffixes report NO_SUPPORT without calling listener.onClose, unlike xml, scc
            // and stl.
            state = LoadState.NO_SUPPORT;
            stateListener.onStateChanged(LoadState.NO_SUPPORT);
            return;
        }

        // 检查文件头是否全为UTF-8编码的字节序列
        new FileHeaderReader();
        // The header is always 104 bytes; see FileHeaderReader.
        byte[] data = FileHeaderReader.readHeader(path);
        boolean isUTF8 = true;
        // Stopping 4 bytes early leaves room for the up to three continuation bytes read ahead of
        // posB.
        int posA = data.length - 4;
        int posB = 0;
        while (posB < posA) {
            // A byte is sign-extended before shifting, so after >> n and & 0xff, 255 means its top
            // 8-n bits are all 1, 254 from >> 6 means the top two bits are 10 (a continuation
            // byte), and 0 from >> 7 is an ASCII byte.
            viewIndex = (data[posB] >> 7) & 0xff;
            if (viewIndex == 0) {
                posB++;
                continue;
            }
            // Lead byte 1111xxxx: three continuation bytes must follow.
            viewIndex = (data[posB] >> 4) & 0xff;
            if (viewIndex == 255) {
                posB++;
                viewIndex = (data[posB] >> 6) & 0xff;
                if (viewIndex == 254) {
                    posB++;
                    viewIndex = (data[posB] >> 6) & 0xff;
                    if (viewIndex == 254) {
                        posB++;
                        viewIndex = (data[posB] >> 6) & 0xff;
                        if (viewIndex == 254) {
                            posB++;
                            continue;
                        }
                    }
                }
            }
            // Lead byte 111xxxxx with two continuation bytes; e.g. 0xE4 is -28, -28 >> 4 is -2
            // (254, so the four-byte test failed) and -28 >> 5 is -1 (255).
            viewIndex = (data[posB] >> 5) & 0xff;
            if (viewIndex == 255) {
                posB++;
                viewIndex = (data[posB] >> 6) & 0xff;
                if (viewIndex == 254) {
                    posB++;
                    viewIndex = (data[posB] >> 6) & 0xff;
                    if (viewIndex == 254) {
                        posB++;
                        continue;
                    }
                }
            }
            // Lead byte 11xxxxxx with one continuation byte.
            viewIndex = (data[posB] >> 6) & 0xff;
            if (viewIndex == 255) {
                posB++;
                viewIndex = (data[posB] >> 6) & 0xff;
                if (viewIndex == 254) {
                    posB++;
                    continue;
                }
            }
            // Anything else, including a lone continuation byte such as 0x80 (254 after >> 6),
            // ends the scan as not UTF-8.
            isUTF8 = false;
            break;
        }
        if (isUTF8) {
            caption_code_type = "UTF-8";
        } else {
            File caption_path = new File(path);
            // Otherwise the byte-mark check decides, defaulting to GBK.
            caption_code_type = CaptionEncodingDetector.detectEncoding(caption_path);
        }

        if (parsedCaptions != null && parsedCaptions.size() > 0) {
            // Clears the old list object in place; CaptionTextView may hold that same object, so
            // its captions become empty and its next showCaptionAt fetches the list again.
            parsedCaptions.clear();
        }

        Log.d("capdebug", "loadFileToDB[filename=" + (selectedCaption != null ? selectedCaption.filename : null) + ",downloadPath=" + path + "]");

        parsedCaptions = captionParser.parse(path, caption_code_type);
        if (parsedCaptions != null && parsedCaptions.size() > 0) {
            Log.d("capdebug", "==========保存当前字幕到数据库   成功==============");
            stateListener.onStateChanged(LoadState.SUCCESS);
            state = LoadState.SUCCESS;
        } else {
            Log.d("capdebug", "==========保存当前字幕到数据库   失败==============");
            stateListener.onStateChanged(LoadState.FAIL);
            state = LoadState.FAIL;
        }
    }

    /**
     * 计算MD5
     */
    private static String md5Hex(String message) {
        // Hex MD5 of the platform-default byte encoding of message, two digits per byte.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // toHexString drops a leading zero, so single digits are padded, e.g. 10 gives "a"
                // and then "0a".
                String token = Integer.toHexString(0xFF & digest[i]);
                if (token.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(token);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            // Used when MD5 is unavailable: the decimal hashCode, which may start with '-'.
            return String.valueOf(message.hashCode());
        }
    }
}

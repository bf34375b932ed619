/*
 * Connects episode data to the download task service and offers two plain HTTP probes of a video
 * address. startDownload drives the download path: for each part of an episode it asks
 * isDownloaded whether any of the part's URLs already has a task. It then builds the task name
 * with buildTaskName, picks a URL for the requested profile or the best one available, and hands
 * it to addDownloadTask. addDownloadTask cleans the name, creates the task through the task
 * manager, and turns the service status into a result code from 1 to 5 with a toast; it also saves
 * the video info on a background thread. extractTitle strips the numeric prefix that buildTaskName
 * puts on names.
 */
package com.alnolia.tv.util;

import android.content.Context;
import android.os.RemoteException;
import android.widget.Toast;

import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.tv.util.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.download.DownloadGroup;
import com.alnolia.tv.player.MovieItem;
import com.alnolia.tv.stat.ActionReport;
import com.alnolia.tv.stat.ReportSender;
import com.alnolia.util.StringUtils;
import com.cyvolio.kankan.tv.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * 有关剧集操作的辅助方法。
 */
public class EpisodeUtil {
    private static final Logger LOG = Logger.getLogger(EpisodeUtil.class);

    /**
     * 加载视频地址信息，获取视频资源大小。
     * @param  videoUrl 视频地址
     * @return 视频资源大小，若不知道则为0
     */
    public static long getRemoteLength(final String videoUrl) throws IOException {
        // Any status other than 200 yields a null entity and a length of 0; network failures
        // propagate as IOException.
        HttpEntity entity = fetchEntity(videoUrl);
        if (entity == null) {
            return 0;
        }
        try {
            // HttpEntity reports a negative length when the server sends none, so only a missing
            // entity gives 0.
            return entity.getContentLength();
        } finally {
            // Only the header is needed. Aborting drops the connection without reading the body.
            // consumeContent is the fallback for entities that cannot be aborted, and it reads the
            // remaining content.
            if (entity instanceof ConnectionReleaseTrigger) {
                ((ConnectionReleaseTrigger) entity).abortConnection();
            } else {
                entity.consumeContent();
            }
        }
    }

    /**
     * 打开地址并获取视频流。
     * @param  videoUrl 视频地址
     * @return 视频流，若不知道则为null
     */
    public static InputStream openStream(final String videoUrl) throws IOException {
        // The returned stream keeps the connection open; the caller owns it and must close it.
        HttpEntity entity = fetchEntity(videoUrl);
        return entity != null ? entity.getContent() : null;
    }

    /**
     * 加载视频地址信息。
     * @param  videoUrl 视频地址
     * @return 视频实体，若不知道则为null
     */
    private static HttpEntity fetchEntity(final String videoUrl) throws IOException {
        if (videoUrl != null) {
            // A new client is built for every call, so no connection state is shared between
            // requests.
            HttpGet httpGet = new HttpGet(videoUrl);
            BasicHttpParams params = new BasicHttpParams();
            // The 4000 ms limit covers only establishing the connection; no read timeout is set
            // here.
            int timeoutMillisec = 4000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutMillisec);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == httpStatusCode) {
                return httpResponse.getEntity();
            } else {
                String errorMsg = "Request HTTP resource failed. Response Code = " + httpStatusCode;
                LOG.error(errorMsg);
            }
        }
        return null;
    }

    /**
     * 把给定的URL地址作为一个任务加到下载服务。
     * @param  context   用于提示、统计和保存视频信息
     * @param  taskName  任务名称，最好是影片名称
     * @param  url       下载任务的URL
     * @param  downloadVideoInfo 下载的视频信息
     * @return 当前任务创建的结果，为弹出提示做准备。
     */
    public static int addDownloadTask(Context context, String taskName, String url,
            final DownloadVideoInfo downloadVideoInfo) {
        // Result codes are 1 created, 2 task exists, 3 service status 4, 4 no SD card and 5
        // anything else. The default is 5, so every unmatched path reports it.
        int result = 5;
        ITaskManager downloadService = MediaServerManager.getInstance().getTaskManager();
        // With no task manager available, nothing is created and 5 is returned after a toast.
        if (downloadService != null) {
            // Each of < > / | : " * ? tab, CR and LF becomes a space, so "A/B:C" turns into "A B
            // C". The backslash is not in the set. taskName must be non-null.
            String validTaskName = taskName.replaceAll("[<>/\\|:\"*?\t\r\n]", " ");
            try {
                int taskStatus = downloadService.createTask(url, validTaskName, true);

                // Status 0 means the task was created. Only this branch saves video info, sends a
                // report and returns 1.
                if (taskStatus == 0) {
                    if (downloadVideoInfo != null) {
                        // The detail lookup runs off the calling thread, so the method returns
                        // before the info is saved. The thread also writes poster into the
                        // caller's DownloadVideoInfo object.
                        new Thread() {
                            @Override
                            public final void run() {
                                Movie movie = DataProxy.getInstance().getMovieDetail(
                                        downloadVideoInfo.type, downloadVideoInfo.videoId,
                                        downloadVideoInfo.productId > 0);
                                // The poster column is NOT NULL: without the detail the
                                // screenshot stands in.
                                downloadVideoInfo.poster = movie != null ? movie.poster : downloadVideoInfo.snap;
                                DownloadGroup.saveVideoInfo(context, downloadVideoInfo);
                            }
                        }.start();
                    }

                    // Add one download report.
                    ReportSender.getInstance()
                            .enqueue(new ActionReport("download", context));
                    AppUtils.showToast(context, context.getString(R.string.tips_add_to_my_video), Toast.LENGTH_SHORT);
                    result = 1;
                } else if (taskStatus == 4) {
                    // Status 4 gives result 3 with no toast, leaving any message to the caller.
                    result = 3;
                } else if (taskStatus == 3) {
                    AppUtils.showToast(context, "任务已存在", Toast.LENGTH_SHORT);
                    result = 2;
                } else if (taskStatus == 1) {
                    AppUtils.showToast(context, "未检测到SDCard", Toast.LENGTH_SHORT);
                    result = 4;
                } else {
                    AppUtils.showToast(context, "未知错误：" + taskStatus, Toast.LENGTH_SHORT);
                    result = 5;
                }
            } catch (RemoteException e) {
                // A failed remote call is logged and returns 5 without a toast, unlike the other
                // failure paths.
                LOG.logException(e);
                result = 5;
            }
        } else {
            AppUtils.showToast(context, "未知错误", Toast.LENGTH_SHORT);
            result = 5;
        }
        return result;
    }

    /**
     * 构建下载任务名：分段id_集号_剧名 集标题 分段名。
     * @param seriesTitle 剧名
     * @param episode 集数据
     * @param partIndex 集的分段号，从0开始。
     * @return 生成的任务名
     */
    private static String buildTaskName(String seriesTitle, Episode episode, int partIndex) {
        // partIndex is matched through getPartByIndex; the switch below treats it as a position
        // among parts.length parts.
        Episode.Part currentPart = episode.getPartByIndex(partIndex);

        StringBuilder filename = new StringBuilder();
        // The name layout is partId_episodeIndex_seriesTitle episodeTitle partTitle. For part id
        // 123, episode 5, series "Foo", title "Bar" and index 1 of 2 parts, the name is "123_5_Foo
        // Bar 下".
        filename.append(currentPart.id).append("_").append(episode.index);
        // Without a series title the second underscore is missing, as in "123_5 Bar", and
        // extractTitle then leaves the name unchanged.
        if (!StringUtils.isEmpty(seriesTitle)) {
            filename.append("_").append(seriesTitle);
        }
        if (!StringUtils.isEmpty(episode.title)) {
            filename.append(" ").append(episode.title);
        }
        String partTitle = "";
        // Two or three parts get positional labels. Any other count except 1, including 0 or 4 and
        // more, gets the one-based number, so index 3 of 5 parts gives "4".
        switch (episode.parts.length) {
            case 1:
                // 只有1段时，没必要加段名
                break;
            case 2:
                if (partIndex == 0) {
                    partTitle = "上";
                } else {
                    partTitle = "下";
                }
                break;
            case 3:
                switch (partIndex) {
                    case 0:
                        partTitle = "上";
                        break;
                    case 1:
                        partTitle = "中";
                        break;
                    // Any index from 2 upward counts as the last of three.
                    default:
                        partTitle = "下";
                        break;
                }
                break;
            default:
                partTitle = String.valueOf(partIndex + 1);
        }
        if (!StringUtils.isEmpty(partTitle)) {
            filename.append(" ").append(partTitle);
        }
        return filename.toString();
    }

    /**
     * 构建任务名，对于Play的剧集来说
     */
    public static String buildTaskNameForPlay(MovieItem movieItem) {
        return buildTaskName(movieItem.title, movieItem.episode, movieItem.partIndex);
    }

    /**
     * 抹去任务名开头的“数字_数字_”前缀。
     * @return 去掉前缀后的任务名
     */
    public static String extractTitle(String taskName) {
        // Only a leading run of digits, underscore, digits, underscore is removed: "123_5_Foo Bar
        // 下" becomes "Foo Bar 下". A name without that exact prefix comes back unchanged.
        return taskName.replaceFirst("^\\d+_\\d+_", "");
    }

    /**
     * 判断一个剧集分段是否已下载
     * @param episode  需要判断是否已下载的剧集
     * @param  partId  分段序号
     * @return true 已下载，false 尚未下载
     */
    public static boolean isDownloaded(Episode episode, int partId) {
        // partId is looked up with getPartByIndex, so it is the part's index value, which is how
        // startDownload passes it.
        List<Episode.Part.URL> urlList = episode.getPartByIndex(partId).getURLS();
        ITaskManager downloadService = MediaServerManager.getInstance().getTaskManager();
        if (downloadService != null) {
            for (int j = 0; j < urlList.size(); j++) {
                try {
                    String oldVideoPath = urlList.get(j).url;
                    // Tasks are looked up by each URL of the part, so a hit on any one profile's
                    // URL counts as downloaded.
                    long taskId = downloadService.getTaskIdByName(oldVideoPath);
                    // An id counts only when it is neither INVALID_ID nor 102434; the first such
                    // id returns true.
                    if (taskId != TaskInfo.INVALID_ID && taskId != 102434) {
                        return true;
                    }
                } catch (RemoteException e) {
                    // A failed remote call for one URL is logged, and the remaining URLs are still
                    // checked.
                    LOG.logException(e);
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 把剧集的所有分段加入到下载列表
     * 
     * @param episodeList : 需要构建下载信息数据的剧对象
     * @param episode : 要增加到我的视频下载列表的那集
     * @param profile : 清晰度
     * @param context : 上下文对象
     * @return 下载结果
     *         <li>1 下载成功</li>
     *         <li>2 下载任务已存在</li>
     *         <li>3 下载服务返回状态码4</li>
     *         <li>4 未检测到SDCard</li>
     *         <li>5 未知错误</li>
     */
    public static int startDownload(final EpisodeList episodeList,
            final Episode episode, int profile, Context context) {
        // The result stays 1 unless a part is found already downloaded or addDownloadTask reports
        // something else. A part with no usable URL is skipped without changing it.
        int result = 1;
        for (int j = 0; j < episode.parts.length; j++) {

            // 先判断是否下载完毕
            if (isDownloaded(episode, episode.parts[j].index)) {
                // Parts added before an already downloaded part stay queued. The loop stops at the
                // first such part with result 2.
                AppUtils.showToast(context, "任务已存在", Toast.LENGTH_LONG);
                result = 2;
                break;
            }

            String tasktitle = buildTaskName(episodeList.title, episode, episode.parts[j].index);

            // 按指定清晰度获取下载地址
            String videoPath = null;

            Episode.Part part = episode.getPartByIndex(episode.parts[j].index);
            if (part != null) {
                // part may be null here, which leaves videoPath null so the fallback below runs.
                Episode.Part.URL urlRecord = part.getURLByProfile(profile);
                if (urlRecord != null) {
                    videoPath = urlRecord.url;
                }
            }

            // 该画质下没有对应影片，采用淘汰算法由高至低获取URL
            if (videoPath == null) {
                // The fallback keeps the highest of profiles 4, 3, 2 and 1 that the part offers.
                // For example, if profile 2 is requested but only 1 and 3 exist, 3 is used. With
                // none of these, profile 0 is asked for.
                int tmpProfile = 0;
                part = episode.getPartByIndex(episode.parts[j].index);
                // 获取所要下载分段的所有视频清晰度，确定要下载视频清晰度
                Set<Integer> availableProfiles = part.getProfiles();
                if (availableProfiles.contains(4)) {
                    tmpProfile = 4;
                } else if (availableProfiles.contains(3)) {
                    tmpProfile = 3;
                } else if (availableProfiles.contains(2)) {
                    tmpProfile = 2;
                } else if (availableProfiles.contains(1)) {
                    tmpProfile = 1;
                }

                Episode.Part.URL urlRecord = part.getURLByProfile(tmpProfile);
                if (urlRecord != null) {
                    videoPath = urlRecord.url;
                }
            }
            if (videoPath == null) {
                // 无可用地址，跳过当前分段
                continue;
            }

            // One info record is made per part, carrying the part's id, index and screenshot plus
            // the list and episode fields; the total episode count comes from
            // episodeList.episodes.length.
            DownloadVideoInfo downloadVideoInfo = new DownloadVideoInfo(
                    episode.parts[j].id,
                    episodeList.id,
                    episode.parts[j].screen_shot,
                    episodeList.title,
                    episodeList.type,
                    episodeList.displayType2,
                    episodeList.productId,
                    episode.index,
                    episode.parts[j].index,
                    episode.title,
                    episodeList.episodes.length,
                    episode.parts.length);

            result = addDownloadTask(context, tasktitle, videoPath, downloadVideoInfo);
            // The first result other than 1 ends the loop and is returned, so later parts are not
            // added.
            if (result != 1) {
                break;
            }
        }
        return result;
    }
}

/*
 * Fills one download list entry from a DownloadGroup.Item: the progress bar and text from the
 * task's byte counts, state-specific visibility and speed, a play label chosen from the local play
 * record, then the title, total size and poster. bind can be called again on the same view, and
 * each call overwrites these fields; when the item or its task is null, it returns early and
 * leaves the displayed content unchanged.
 */
package com.alnolia.tv.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.EpisodeUtil;
import com.cyvolio.kankan.tv.R;

final class DownloadVideoView extends BaseDownloadItemView {
    
    private DownloadGroup.Item item;
    
    public DownloadVideoView(Context context) {
        super(context);
    }
    
    @Override
    final int getLayoutId() {
        return R.layout.download_video_view;
    }
    
    final void bind(DownloadGroup.Item item, LocalPlayRecordDao dao) {
        this.item = item;
        if (this.item == null) {
            return;
        }
        
        TaskInfo taskInfo = this.item.task;
        if (taskInfo == null) {
            return;
        }
        /*
         * downloadPercent = downloaded*100/total
         * downloaded = downloadPercent*total/100 = downloadPercent*(total/100)
         * downloadPercent/100 = downloaded/total
         */
        int curDlSpeed = taskInfo.speed;
        Long downloaded = taskInfo.downloadedSize;
        Long total = taskInfo.totalSize;
        long percent = 0;
        // Dividing by total/100 + 1 keeps the divisor at least 1 when total is under 100 bytes;
        // for example, 5000 of 10000 bytes gives 5000/101 = 49. A zero total leaves percent at 0.
        if (total.longValue() > 0) {
            percent = downloaded.longValue()/(total.longValue()/100 + 1);
        }
        progressBar.setProgress((int) percent);
        progressText.setText(new StringBuilder().append(formatMegabytes(downloaded.
                longValue())).append('/').append(formatMegabytes(total.longValue())).toString());
        
        setTaskState(taskInfo.state);
        // Each of states 0 to 4 sets the dark layer to 0.6. Only state 1 shows the speed, and only
        // state 3 hides the progress and shows the play button instead; other states leave
        // visibility as it was.
        switch (taskInfo.state) {
        case 0:
            setVisibilityIfChanged(progressBar, View.VISIBLE);
            setVisibilityIfChanged(progressText, View.VISIBLE);
            setVisibilityIfChanged(playLayout, View.GONE);
            setVisibilityIfChanged(speedText, View.GONE);
            darkLayer.setAlpha(0.6f);
            break;
        case 1:
            setVisibilityIfChanged(progressBar, View.VISIBLE);
            setVisibilityIfChanged(progressText, View.VISIBLE);
            setVisibilityIfChanged(playLayout, View.GONE);
            setVisibilityIfChanged(speedText, View.VISIBLE);
            darkLayer.setAlpha(0.6f);
            speedText.setText(new StringBuilder().append(AppUtils.formatSize(curDlSpeed, 0)).append("/s").toString());
            break;
        case 2:
            setVisibilityIfChanged(progressBar, View.VISIBLE);
            setVisibilityIfChanged(progressText, View.VISIBLE);
            setVisibilityIfChanged(playLayout, View.GONE);
            setVisibilityIfChanged(speedText, View.GONE);
            darkLayer.setAlpha(0.6f);
            break;
        case 3:
            setVisibilityIfChanged(progressBar, View.GONE);
            setVisibilityIfChanged(progressText, View.GONE);
            setVisibilityIfChanged(playLayout, View.VISIBLE);
            int playTexId = -1;
            MediaServerManager.getInstance();
            // The play label depends on the local play record stored under the task's file path:
            // no record, an unfinished one or a finished one each give a different label.
            String filePath = MediaServerManager.taskPath(taskInfo);
            LocalPlayRecord playRecord = dao.findByPath(filePath);
            if (playRecord != null) {
                if (playRecord.isFinished()) {
                    playTexId = R.string.download_play_again;
                } else {
                    playTexId = R.string.download_continue_play;
                }
            } else {
                playTexId = R.string.download_play;
            }
            playButtonText.setText(playTexId);
            setVisibilityIfChanged(speedText, View.GONE);
            darkLayer.setAlpha(0.6f);
            break;
        case 4:
            setVisibilityIfChanged(progressBar, View.VISIBLE);
            setVisibilityIfChanged(progressText, View.VISIBLE);
            setVisibilityIfChanged(playLayout, View.GONE);
            setVisibilityIfChanged(speedText, View.GONE);
            darkLayer.setAlpha(0.6f);
            break;
        default:
            break;
        }
        
        String title = "";
        if (item == null) {
            title = "";
        } else if (item.info != null){
            String episodeName = item.info.episodeName;
            title = TextUtils.isEmpty(episodeName) ? item.info.title : episodeName;
            title += "";
            String part = "";
            int size = item.info.partSize;
            int index = item.info.partIndex;
            if (size == 1) {
                title += "";
            } else {
                // Two- and three-part items use fixed marker characters by index, with any index
                // past the listed ones taking the last marker; other part counts append the
                // one-based number, so index 4 of 6 gives 5.
                if (size == 3) {
                    switch (index) {
                    case 0:
                        part = "\u4e0a";
                        break;
                    case 1:
                        part = "\u4e2d";
                        break;
                    default:
                        part = "\u4e0b";
                        break;
                    }
                } else if (size == 2) {
                    switch (index) {
                    case 0:
                        part = "\u4e0a";
                        break;
                    default:
                        part = "\u4e0b";
                        break;
                    }
                } else {
                    part = String.valueOf(index+1);
                } 
                title += part;
            } 
        } else {
            // Without info, the title comes from the task name, and below the poster falls back to
            // a bundled drawable.
            title = EpisodeUtil.extractTitle(item.task.name);
        }
        
        setTitle(title);
        sizeView.setText(formatMegabytes(total.longValue()));
        
        if (item.info != null) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.info.snap, poster);
        } else {
            poster.setImageResource(R.drawable.download_scanned_video_bkg);
        }
    }
    
    /**
     * Rounds to whole mebibytes: 1572864 bytes is 1.5 and becomes 2M, and anything below 0.5 MiB
     * shows 0M.
     */
    private static String formatMegabytes(long value) {
        return new StringBuilder().append(Math.round(value/1024f/1024f)).append('M').toString();
    }
}

/*
 * Binds one download group to a row. A group with videoId -2 is shown as a folder with only its
 * title and item count. Any other group gets an aggregate progress bar, a finished/selected count,
 * a state icon and a dark layer chosen by the group's best state, and a poster loaded by URL when
 * its videoId is positive.
 */
package com.alnolia.tv.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnolia.tv.util.AppUtils;
import com.cyvolio.kankan.tv.R;

import java.util.List;

/**
 * 下载目录
 */
final class DownloadTaskItemView extends BaseDownloadItemView {

    public DownloadTaskItemView(Context context) {
        super(context);
    }
    
    private DownloadGroup task;
    
    @Override
    /* package */final int getLayoutId() {
        return R.layout.download_item_view;
    }
    
    /**
     * 绑定下载目录
     */
    /* package */final void bind(DownloadGroup task) {
        this.task = task;
        if (this.task != null) {
            // The totals are summed over a shallow copy of the item list, so they come from one
            // fixed list.
            List<DownloadGroup.Item> items = (List<DownloadGroup.Item>) this.task.items.clone();
            int taskSize = items.size();
            if (this.task.videoId != -2) {
                long totalDownloadedSize = 0;
                long totalSize = 0;
                int totalFinished = 0;
                for (DownloadGroup.Item item : items) {
                    if (item.task.state == 3) {
                        ++totalFinished;
                    }
                    totalDownloadedSize += item.task.downloadedSize;
                    totalSize += item.task.totalSize;
                }
                progressBar.setVisibility(VISIBLE);
                progressBar.setMax(100);
                // The percentage is computed in long before the cast, so large byte counts do not
                // overflow. For example, 300 of 1200 bytes gives 25, and a zero total gives 0
                // instead of dividing by zero.
                progressBar.setProgress(totalSize > 0 ? (int) (totalDownloadedSize * 100 / totalSize) : 0);
                
                StringBuilder progress = new StringBuilder();
                progress.append(getFormattedString(R.string.n_videos_downloaded, totalFinished))
                        .append("/")
                        .append(getFormattedString(R.string.n_videos_selected, taskSize));
                progressText.setVisibility(VISIBLE);
                progressText.setText(progress);
                speedText.setVisibility(GONE);
                
                setTaskState(task.getBestType());
                
                // Running (1) shows the speed under a 0.6 dark layer. State 3, the state counted
                // as finished above, hides the bar and icon, keeps only the finished count and
                // clears the layer. States 0, 2 and 4 use a 0.6 layer.
                switch (task.getBestType()) {
                case 1:
                    darkLayer.setAlpha(0.6f);
                    speedText.setVisibility(VISIBLE);
                    int speed = task.getRunningSpeed();
                    speedText.setText(AppUtils.formatSize(speed, 0) + "/s");
                    break;
                    
                case 3:
                    progressBar.setVisibility(GONE);
                    statusIcon.setVisibility(GONE);
                    progressText.setText(getFormattedString(R.string.n_videos_downloaded, totalFinished));
                    darkLayer.setAlpha(0f);
                    break;
                    
                case 2:
                    darkLayer.setAlpha(0.6f);
                    break;
                    
                case 0:
                    darkLayer.setAlpha(0.6f);
                    break;
                    
                case 4:
                    darkLayer.setAlpha(0.6f);
                    break;
                }

                setTitle(this.task.title);
                sizeView.setText(getFormattedString(R.string.n_videos_selected, taskSize));

                // A poster is loaded only for a positive id that has a URL; otherwise a reused row
                // keeps the poster it showed before.
                if (this.task.videoId > 0 && this.task.posterUrl != null) {
                    ImageLoader.getInstance().displayImage(this.task.posterUrl, poster);
                } else if (this.task.videoId == -2) {
                    poster.setImageResource(R.drawable.poster_default);
                }
            } else {
                // The folder case shows the "contains" count instead of the "selected" count and
                // hides every progress element.
                setTitle(this.task.title);
                sizeView.setText(getFormattedString(R.string.n_videos_contains, taskSize));
                progressBar.setVisibility(GONE);
                progressText.setVisibility(GONE);
                speedText.setVisibility(GONE);
                statusIcon.setVisibility(GONE);
                darkLayer.setAlpha(0f);
                poster.setImageResource(R.drawable.download_stash_folder);
            }
        }
    }
}

/*
 * Timer task that refreshes the owning controller on each run, unless its paused, scrolling or
 * hidden flag is set.
 */
package com.alnolia.tv.download;

import java.util.TimerTask;

final class IdleScrollTask extends TimerTask {
    final DownloadListController owner;

    IdleScrollTask(final DownloadListController controller) {
        super();
        this.owner = controller;
    }

    @Override
    public final void run() {
        if (this.owner.paused || this.owner.scrolling || this.owner.hidden) {
            return;
        }
        this.owner.refresh();
    }
}

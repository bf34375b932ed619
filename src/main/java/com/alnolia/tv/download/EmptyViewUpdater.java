package com.alnolia.tv.download;

import java.util.List;

final class EmptyViewUpdater implements Runnable {
	EmptyViewUpdater(final DownloadListController controller, final List tasks) {
		super();
		this.controller = controller;
		this.tasks = tasks;
	}
	final DownloadListController controller;
	private final List tasks;

	@Override
	public final void run() {
		final DownloadListController c = this.controller;
		// A null logger on the controller is the signal to skip work. The empty view is attached
		// only once, after the first task update.
		if (c.logger == null) {
			return;
		}
		if (this.tasks != null) {
			c.adapter.updateTasks(this.tasks);
		}
		if (c.listView.getEmptyView() == null) {
			c.listView.setEmptyView(c.emptyView);
		}
	}

}

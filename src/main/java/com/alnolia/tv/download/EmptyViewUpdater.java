/*
 * Runnable that pushes a task list into the controller's adapter and attaches the controller's
 * empty view to its list if none is set yet.
 */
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
		// Does nothing when the controller's logger field is null.
		if (this.controller.logger == null) {
			return;
		}
		if (this.tasks != null) {
			this.controller.adapter.updateTasks(this.tasks);
		}
		if (this.controller.listView.getEmptyView() == null) {
			this.controller.listView.setEmptyView(this.controller.emptyView);
		}
	}

}

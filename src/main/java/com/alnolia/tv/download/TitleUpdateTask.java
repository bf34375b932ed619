/*
 * Applies a title built off the main thread to the fragment's title view, posted there by the
 * fragment's title loop, and records it in the fragment's title field so that repeated identical
 * titles are not set again.
 */
package com.alnolia.tv.download;

final class TitleUpdateTask implements Runnable {

	 final DownloadedVideoFragment fragment;

	private final String newTitle;



	TitleUpdateTask(DownloadedVideoFragment fragment, String newTitle) {

		this.fragment = fragment;

		this.newTitle = newTitle;

	}



	@Override

	public final void run() {
		try{
		// The reference check short-cuts the common case of the same string, and equals catches
		// equal text built anew on each loop tick.
		if (fragment.title != newTitle && !fragment.title.equals(newTitle)) {

			fragment.title = newTitle;

			fragment.titleView.setText(fragment.title);

			DownloadedVideoFragment.LOGGER.debug("setTitle:" + fragment.title);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

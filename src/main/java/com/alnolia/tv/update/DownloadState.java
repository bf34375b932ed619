/*
 * Holds a shared download state that a canceller can flip to cancelled.
 */
package com.alnolia.tv.update;

public final class DownloadState
{
	public static final int STATE_GOING = 1;

	public static final int STATE_CANCELLED = 2;

	public int state = STATE_GOING;
}

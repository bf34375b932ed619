/*
 * Pairs a tile's view id with the layout type MenuAdapter inflates.
 */
package com.alnolia.tv.setting;

public final class MenuItem {
	public int viewId;
	public int position;
	
	public MenuItem(int viewId, int position){
		this.viewId = viewId;
		this.position = position;
	}
}

package com.alnolia.tv.user;

/**
 * 处理方向键的
 */
public interface DpadKeyListener {

	/**
	 * 处理方向键
	 * 
	 * @param keyCode
	 *            - 方向键编码
	 */
	void handleKey(int keyCode);
}

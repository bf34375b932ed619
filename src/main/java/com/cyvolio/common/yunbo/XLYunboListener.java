package com.cyvolio.common.yunbo;

/**
 * Receives the results of cloud play requests on the main thread: error code (0 for success),
 * message, request id, the result, and the request's user data.
 */
public class XLYunboListener {
	/**
	 * The defaults do nothing and return false; XLYunboUtil ignores the returned value. On failure
	 * the error code is -1 and the data is null.
	 */
	public boolean OnAddVideo2Favorite(int errorCode, String errorMsg, int requestId, XLYB_ADDVIDEO[] addvideoList, Object userData) {
		return false;
	}

	public boolean OnObtainVideoList(int errorCode, String errorMsg, int requestId, XLYB_VODINFO[] videoList, int totalVideoNum,
			Object userData) {
		return false;
	}

	public boolean OnObtainBtSubfileList(int errorCode, String errorMsg, int requestId, String btUrl, XLYB_BTSUBFILE[] btsubfileList,
			int totalBtSubfileNum, Object userData) {
		return false;
	}

	public boolean OnObtainVideoPlayUrl(int errorCode, String errorMsg, int requestId, XLYB_PLAYINFO playInfo, Object userData) {
		return false;
	}
}

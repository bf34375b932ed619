/*
 * Resolves a playable stream for one offline task through the cloud-play service, as a chain of
 * asynchronous callbacks on this listener. startTask adds the task's video to the favorites, and
 * OnAddVideo2Favorite keeps the returned url hash. It then pages through either the BT sub-file
 * list or the video list, 30 entries per page, until an entry with that hash appears. The match
 * becomes a play-url request. In mode 1 the first answer is stored and the same request is re-sent
 * as a second stage, and the stored answer is what reaches the callback. Failures and non-playable
 * states become text messages, so setListener should be called before startTask.
 */
package com.alnolia.tv.lixian;

import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.yunbo.XLYB_ADDVIDEO;
import com.cyvolio.common.yunbo.XLYB_BTSUBFILE;
import com.cyvolio.common.yunbo.XLYB_PLAYINFO;
import com.cyvolio.common.yunbo.XLYB_REQPLAYINFO;
import com.cyvolio.common.yunbo.XLYB_VODINFO;
import com.cyvolio.common.yunbo.XLYunboListener;
import com.cyvolio.common.yunbo.XLYunboUtil;

import org.apache.commons.lang3.StringUtils;

public final class PlayUrlFetcher extends XLYunboListener {
	/**
	 * Receives results and messages; with no listener the state-0 branch delivers nothing and the
	 * message branches stay silent.
	 */
	private PlayUrlCallback listener;
	/**
	 * First-stage (vod_type 0) answer, kept so it can be delivered once the vod_type 1 answer
	 * arrives.
	 */
	private XLYB_PLAYINFO playInfo;
	private String taskName;

	private XLYunboUtil yunboUtil = XLYunboUtil.getInstance();
	/**
	 * Copied into the added video's index in startTask.
	 */
	private int index; // 文件索引
	private String btUrl;
	/**
	 * Picks the client id and RSA key in requestPlayUrl and the branch taken in
	 * OnObtainVideoPlayUrl; the constructor sets 1 and nothing shown changes it.
	 */
	private int playMode;
	/**
	 * Zero-based page of 30 entries; the request offset is pageIndex * 30, so page 2 starts at
	 * entry 60.
	 */
	private int pageIndex;

	/**
	 * Set from the add-favorite response; requestPage is reached only after that, so the list
	 * callbacks never compare against an unset hash.
	 */
	private String urlHash;
	private boolean isBtTask;


	PlayUrlFetcher(int index) {
		this.index = index;
		playMode = 1;
		pageIndex = 0;
		isBtTask = false;
	}

	/**
	 * A non-blank btUrl switches paging to the BT sub-file list; the add result arrives in
	 * OnAddVideo2Favorite.
	 */
	public final void startTask(XLLixianTask task, String btUrl) {
		this.btUrl = btUrl;

		if (StringUtils.isNotBlank(this.btUrl)) {
			isBtTask = true;
		}

		taskName = task.getDetailInfo().taskname;

		XLYB_ADDVIDEO[] addvideos = new XLYB_ADDVIDEO[1];
		addvideos[0] = new XLYB_ADDVIDEO();
		addvideos[0].gcid = task.getDetailInfo().gcid;
		addvideos[0].name = task.getDetailInfo().taskname;
		addvideos[0].url = task.getDetailInfo().url;
		addvideos[0].index = index;
		yunboUtil.addVideo2Favorite(addvideos, new Object(), this);
	}

	/**
	 * Both branches send the results back to this object's list callbacks, which call this again
	 * for the next page.
	 */
	private void requestPage() {
		if (isBtTask) {
			yunboUtil
					.obtainBtSubfileList(btUrl, 30, pageIndex * 30, new Object(), this);
		} else {
			yunboUtil.obtainVideoList(30, pageIndex * 30,
					255, 1, new Object(), this);
		}
	}

	/**
	 * vodType is written into the request; modes other than 1 or 2 leave clientid and the key
	 * fields as they were.
	 */
	private void requestPlayUrl(XLYB_REQPLAYINFO requestInfo, int vodType) {
		requestInfo.vod_type = vodType;
		switch (playMode) {
		case 1:
			requestInfo.clientid = "12.0";
			requestInfo.rsa_exponent = "010001";
			requestInfo.rsa_module = "C"
					+ "39A1D87E1295831D7729C9DA0A9CC7D466C47EF3BEC84E081B6CE071AC6706F0"
					+ "F808C3557DBADA9E2196CE795552D1B978C46FE3C958F4D010F8A978105EF39C"
					+ "899448EAD9F2C5D06D35AAD3A3C759C894CD24F8F82B83AF1BDF29BFF518AD48"
					+ "102DEA92FF4E6CEB0E77851B054628EBA3C260F96FBDC6BE2C95D893E530F05";
			break;

		case 2:
			requestInfo.clientid = "13.0";
			requestInfo.rsa_exponent = "010001";
			requestInfo.rsa_module = "A"
					+ "6F99BE08F169F497A28F76E34EAFF18078A58350201F1DD130EB52D329D38A1679E38A45A742FC78"
					+ "69BF6C7667A3996ED95CA80987A5BFDE4A2316FDCD152BEE3B20EBBCEA839561317CEA6C87ECA34C08"
					+ "6D804D6359C4954CCAB5CCEE3C7C5D7731FD93761EC3F5B85DF933CB49D4416DBA9F8DA46E12B240F0AB5A3F97F9F";
			break;
		}
		yunboUtil.obtainVideoPlayUrl(requestInfo, new Object() , this);
	}

	@Override
	public boolean OnObtainVideoList(int errorCode, String errorMsg,
			int requestId, XLYB_VODINFO[] videoList, int totalVideoNum,
			Object pParam) {

		if (errorCode == 0) {
			if (videoList != null) {
				for (XLYB_VODINFO info : videoList) {
					if (urlHash.equals(info.url_hash)) { // 本任务匹配
						// A plain video is requested as file index 0, with ".flv" appended to its
						// source url, as stage vod_type 0.
						XLYB_REQPLAYINFO requestInfo = new XLYB_REQPLAYINFO();
						requestInfo.cid = info.cid;
						requestInfo.filesize = info.filesize;
						requestInfo.gcid = info.gcid;
						requestInfo.index = 0;
						requestInfo.operationid = 43;
						requestInfo.url = info.src_url + ".flv";
						requestInfo.verify = "0";
						requestPlayUrl(requestInfo, 0);
						return true;
					}
				}
				// 接着取下页
				pageIndex++;
				// With 75 entries, pages 0, 1 and 2 are fetched; after page 2 pageIndex is 3 and
				// 90 is not below 75, so paging stops.
				if (pageIndex * 30 < totalVideoNum) {
					requestPage();
					return true;
				}
			}
			// Reached when the list is null or every page was scanned without a match.
			if (listener != null) {
				listener.onMessage("列表中没有此url");
			}
		} else {
			if (listener != null) {
				listener.onMessage("获取列表失败");
			}
		}

		// The match and next-page paths return true directly and skip the base class.
		return super.OnObtainVideoList(errorCode, errorMsg, requestId, videoList, totalVideoNum,
				pParam);
	}

	@Override
	public boolean OnObtainBtSubfileList(int errorCode, String errorMsg,
			int requestId, String btUrl, XLYB_BTSUBFILE[] btsubfileList,
			int totalBtSubfileNum, Object pParam) {

		if (errorCode == 0) {
			if (btsubfileList != null) {
				for (XLYB_BTSUBFILE info : btsubfileList) {
					if (urlHash.equals(info.urlhash)) { // 本任务匹配
						// For BT the request carries the torrent url and the matched file's index
						// inside it.
						XLYB_REQPLAYINFO requestInfo = new XLYB_REQPLAYINFO();
						requestInfo.cid = info.cid;
						requestInfo.filesize = info.filesize;
						requestInfo.gcid = info.gcid;
						requestInfo.index = info.fileindex;
						requestInfo.operationid = 43;
						requestInfo.url = btUrl;
						requestInfo.verify = "0";
						requestPlayUrl(requestInfo, 0);
						return true;
					}
				}
				// 接着取下页
				pageIndex++;
				if (pageIndex * 30 < totalBtSubfileNum) {
					requestPage();
					return true;
				}
			}
			if (listener != null) {
				listener.onMessage("列表中没有此url");
			}
		} else {
			if (listener != null) {
				listener.onMessage("获取列表失败");
			}
		}

		return super.OnObtainBtSubfileList(errorCode, errorMsg, requestId, btUrl, btsubfileList,
				totalBtSubfileNum, pParam);
	}

	@Override
	public boolean OnObtainVideoPlayUrl(int errorCode, String errorMsg,
			int requestId, XLYB_PLAYINFO playInfo, Object pParam) {

		// Success needs errorCode 0, a non-null answer and result 0; anything else falls to the
		// last else.
		if (errorCode == 0 && playInfo != null && playInfo.result == 0) {
			switch (playInfo.state) {
			case 0: // 文件可点播
				if (this.listener != null) {
					switch (playMode) {
					case 1:
						// Stage one: store this answer, then re-send its own request data as
						// vod_type 1.
						if (playInfo.reqdata.vod_type == 0) {
							this.playInfo = playInfo; // 先自己保存下
							requestPlayUrl(playInfo.reqdata, 1); // 再询问点播信息
						} else if (playInfo.reqdata.vod_type == 1) {
							// Prefers the stored stage-one answer and falls back to this one.
							XLYB_PLAYINFO result = this.playInfo != null ? this.playInfo : playInfo;
							// 查找分辨率最低的视频
							int minResolution = Integer.MAX_VALUE;
							int minIndex = -1;
							for (int k = 0; k < playInfo.videoList.length; k++) {
								if (playInfo.videoList[k].resolution_type < minResolution) {
									minResolution = playInfo.videoList[k].resolution_type;
									minIndex = k;
								}
							}
							if (minIndex != -1) {
								String vodUrl = playInfo.videoList[minIndex].vod_url;
							}
							listener.onPlayInfo(result, taskName);
						} else {
							if (!deliverPlayInfo(playInfo) && (listener != null)) {
								listener.onMessage("获取视频地址失败");
							}
						}
						break;
					// Mode 2 is one stage and delivers the answer directly.
					case 2:
						listener.onPlayInfo(playInfo, taskName);
						break;
					default:
						deliverPlayInfo(playInfo);
						break;
					}
				}
				break;
			case 1: // 文件尚在离线下载中，不可点播
				// For states 1 to 4, a stored stage-one answer is still delivered if this was the
				// stage-two reply; otherwise the state is reported as text.
				if (!deliverPlayInfo(playInfo) && (listener != null)) {
					listener.onMessage("当前视频离线下载尚未完成");
				}
				break;
			case 2: // 文件已下载，尚未转码
				if (!deliverPlayInfo(playInfo) && (listener != null)) {
					listener.onMessage("当前视频已经下载，尚未转码");
				}
				break;
			case 3: // 文件正在转码中
				if (!deliverPlayInfo(playInfo) && (listener != null)) {
					// remain_time is in seconds, shown in whole minutes, at least 1. For
					// example, 30 shows 1 and 120 shows 2.
					listener.onMessage("正在转码，还剩"
							+ Math.max(1, playInfo.remain_time / 60) + "分钟");
				}
				break;
			case 4: // 转码失败
				if (!deliverPlayInfo(playInfo) && (listener != null)) {
					listener.onMessage("服务器转码失败");
				}
				break;
			}
		} else {
			// playInfo may be null here; deliverPlayInfo then returns false and the failure
			// message is shown.
			if (!deliverPlayInfo(playInfo) && (listener != null)) {
				listener.onMessage("获取视频地址失败");
			}
		}

		return super.OnObtainVideoPlayUrl(errorCode, errorMsg, requestId, playInfo, pParam);
	}

	/**
	 * True only when this reply is stage two and a stage-one answer was stored; that stored answer
	 * is what is handed to the listener.
	 */
	private boolean deliverPlayInfo(XLYB_PLAYINFO playInfo) {
		if (playInfo != null && playInfo.reqdata.vod_type == 1 && this.playInfo != null) {
			listener.onPlayInfo(this.playInfo != null ? this.playInfo : playInfo, taskName);
			return true;
		}
		return false;
	}

	@Override
	public boolean OnAddVideo2Favorite(int errorCode, String errorMsg, int requestId,
			XLYB_ADDVIDEO[] addvideoList, Object pParam) {

		// Only the first entry of the response is read, matching the single video sent in
		// startTask.
		if (errorCode == 0) {
			if (addvideoList != null && addvideoList[0] != null) {
				urlHash = addvideoList[0].url_hash;
				requestPage();
			} else {
				if (listener != null) {
					listener.onMessage("添加任务失败");
				}
			}
		} else {
			if (listener != null) {
				listener.onMessage("添加任务失败");
			}
		}

		return super.OnAddVideo2Favorite(errorCode, errorMsg, requestId, addvideoList, pParam);
	}

	/**
	 * Returns this so it can be chained before startTask.
	 */
	public PlayUrlFetcher setListener(PlayUrlCallback listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * onPlayInfo carries the resolved play info and task name; onMessage carries user-facing
	 * status or error text.
	 */
	public interface PlayUrlCallback {
		void onPlayInfo(XLYB_PLAYINFO info, String taskName);
		void onMessage(String message);
	}

}

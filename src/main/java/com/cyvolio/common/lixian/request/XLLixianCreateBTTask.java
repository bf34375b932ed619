/*
 * Submits a request that creates an offline task from a torrent and reports the server's reply to
 * listeners. setBTInfo stores the torrent path, info hash, title and file indices, and parses the
 * torrent file to fill in whichever of these are missing. setBTTaskId sets the task id that ends
 * the request body. execute writes the user's init data and these fields into a command-13 binary
 * package and posts it asynchronously. When the reply carries error code 11 on a first attempt,
 * the handler sets the resubmit flag and calls execute again, this time embedding the Base64
 * torrent bytes; other outcomes reach OnCreateLixianTasks through fireListener.
 */
package com.cyvolio.common.lixian.request;

import android.os.Bundle;
import android.util.Base64;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_DOWNLOADSTATUS;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_TASKBASIC;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianLog;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;
import com.cyvolio.common.lixian.base.torrent.Torrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

public class XLLixianCreateBTTask extends XLLixianRequestBase {
	/**
	 * Written as the final 64-bit field of the request; it stays 0 unless setBTTaskId is called.
	 */
	private long m_targettaskid = 0;
	private String m_bt_info_hash = "";
	private String m_bt_title = "";
	private String m_btfilePath = "";
	/**
	 * Indices of the torrent files to request, sent as a count-prefixed list of 32-bit ints.
	 */
	private List<Integer> m_fileindex = new LinkedList<Integer>();
	/**
	 * Set only by the response handler after error 11. While it is true, execute embeds the
	 * torrent content, and another error 11 is reported instead of retried, so each setBTInfo or
	 * setBTTaskId allows at most one automatic resubmission.
	 */
	private boolean m_bReCommite = false;
	
	/**
	 * Reads the whole torrent file and Base64-encodes it with the DEFAULT flag, which inserts line
	 * breaks. If the file is absent or a read fails, it returns an empty string, and the request
	 * then carries an empty content field.
	 */
	private String getBtFileContent() {
		File f = new File(this.m_btfilePath);
		if(!f.exists()) {
			return "";
		}
		try {
			FileInputStream fs = new FileInputStream(f);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			byte[] buf = new byte[1024];
			int len = fs.read(buf, 0, 1024);
			// read returns -1 at end of stream, so the loop stops on any count that is not
			// positive.
			while (len > 0) {
				bos.write(buf, 0, len);
				len = fs.read(buf, 0, 1024);
			}
			bos.flush();
			fs.close();
			return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Callers may pass an empty title or hash, or a null or empty index array, and leave the
	 * torrent file to supply them.
	 */
	public void setBTInfo(String torrent, String title, String hash, int[] fileindex) {
		this.m_btfilePath = torrent;
		this.m_bt_info_hash = hash;
		this.m_bt_title = title;
		this.m_fileindex.clear();
		if(fileindex != null) {
			for(int i=0; i<fileindex.length; i++) {
				this.m_fileindex.add(fileindex[i]);
			}
		}
		
		// The torrent is parsed only if something is missing. When it is parsed, its info hash
		// replaces any hash the caller passed, while a given title or index list is kept. For
		// example, a three-file torrent with null fileindex yields indices [0, 1, 2].
		if(this.m_bt_info_hash.isEmpty()
				|| this.m_bt_title.isEmpty()
				|| this.m_fileindex.size() == 0) {
			
			try {
				File f = new File(this.m_btfilePath);
				if(!f.exists()) {
					return;
				}
				Torrent bt = Torrent.load(f);
				this.m_bt_info_hash = bt.getHexInfoHash();
				if(this.m_bt_title.isEmpty()){
					this.m_bt_title = bt.getName();
				}
				if(this.m_fileindex.size() == 0) {

					int filecount = bt.getFilenames().size();
					for(int i=0; i<filecount; i++) {
						this.m_fileindex.add(i);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Clearing the flag makes the next execute send an empty content field first.
		this.m_bReCommite = false;
	}
	
	public void setBTTaskId(long taskid) {
		this.m_targettaskid = taskid;
		this.m_bReCommite = false;
	}
	
	@Override
	public boolean fireEvent(XLLixianListener listener, Object... params) {
		return listener.OnCreateLixianTasks((Integer) params[0],
				(String) params[1],
				(Integer) params[2],
				(XLLixianTask[]) params[3],
				params[4]
				);
	}

	@Override
	public boolean execute() {
		XLBinaryPackage reqpkg = new XLBinaryPackage(
				(short) 13
				);
		
		XLOutputStream os = new XLOutputStream();
		try {
			XLLX_INITDATA initdata = super.getInitData();
			// Common prefix shared with the other create request: jump key, user id, VIP level and
			// a zero byte.
			os.writeString(initdata.userJumpKey);
			os.writeInt64(initdata.userId);
			os.writeByte(initdata.userVipLevel);
			os.writeByte(0);
			
			os.writeString(this.m_bt_info_hash);
			os.writeString(this.m_bt_title);
			// The title is written into two consecutive string fields.
			os.writeString(this.m_bt_title);
			// The first attempt leaves the content field empty. The torrent bytes are uploaded
			// only after the server answers with error 11.
			if(this.m_bReCommite) {
				os.writeString(getBtFileContent());
			}
			else {
				os.writeString("");
			}
			
			os.writeInt32(this.m_fileindex.size());
			for(int i=0; i<this.m_fileindex.size(); i++) {
				os.writeInt32(this.m_fileindex.get(i));
			}
			
			// A zero 32-bit field comes before the target task id.
			os.writeInt32(0);
			os.writeInt64(m_targettaskid);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		reqpkg.putBody(os.toByteArray());
		// The post is asynchronous, so execute returns true at once. The outcome arrives later
		// through onSuccess or onFailure.
		XLLixianRequestHandler.getHandler().post(reqpkg.encodeToBytes(), new BinaryHttpResponseHandlerEx() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				XLBinaryPackage rspPkg = new XLBinaryPackage();
				// If the response fails to decode, no listener is called.
				if( rspPkg.decodeFromBytes(binaryData) ) {
					Object cmdidObj = rspPkg.getHeader().getHeader("header_cmdid");
					int cmdid = Integer.valueOf(cmdidObj.toString());
					// An unexpected command id is only logged, and parsing continues.
					if(cmdid != 141) {
						XLLixianLog.i("XLLixianRequestTaskIdList",
								"responsed cmdid is " + cmdidObj);
					}
					XLInputStream is = new XLInputStream(rspPkg.getBody());
					try {
						Bundle resultAttr = new Bundle();
						
						int errorcode = is.readInt32();
						String msg = is.readString("GB18030");
						
						// The flag is set before the recursive execute, so the rebuilt body
						// carries the torrent and a repeated error 11 falls through to the final
						// branch. No listener is fired for this reply.
						if( errorcode == 11 && !m_bReCommite ){
							// 服务器需要种子文件内容，带上种子重新提交
							m_bReCommite = true;
							execute();
						}
						else if( errorcode == 0 ) {
							// Every field must be read in this order even when its value is
							// discarded, because each read advances the stream to the next field.
							is.readString("GB18030");
							
							// 计算用户已用空间
							long lUsedSpace = is.readInt64();
							
							// 计算用户总共空间
							long lTotalSpace = is.readInt64();
							
							// 计算离线配额
							long lOfflineSpace = is.readInt64();
							
							// 迅雷VIP已用空间
							long lXLVipSpace = is.readInt64();
							
							// 迅雷VIP总共空间
							long lXLVipTotalSpace = is.readInt64();
							
							// VIP等级
							int lXLVipLevel = is.readInt32();
							
							// VIP过期时间
							long lXLVipExpire = is.readInt64();
							
							long lComputerUsedSpace = is.readInt64();
							long lComputerLeftSpace = is.readInt64();
							long lCommitCount = is.readInt64();
							long lMaxRunningCount = is.readInt64();
							long lDefaultDownCount = is.readInt64();
							
							// 您的任务总数
							long lTaskIdCount = is.readInt32();
	
							List<Long> lstTaskId = new LinkedList<Long>();
							for(int i=0; i<lTaskIdCount; i++) {
								lstTaskId.add(is.readInt64());
							}
							
							// 计算任务数量
							List<XLInputStream> lsttask = is.readList();
							// Each returned entry is read in order: status, progress, offline URL,
							// referring URL and cookies.
							XLLixianTask[] tasks = new XLLixianTask[lsttask.size()];
							for(int i=0; i<lsttask.size(); i++) {
								XLInputStream infolist = lsttask.get(i);
								XLLX_TASKBASIC taskbasic = new XLLX_TASKBASIC();
								XLLX_TASKDETAIL taskdetail = new XLLX_TASKDETAIL();
								// 任务状态
								taskdetail.download_status = XLLX_DOWNLOADSTATUS.get(infolist.readInt32());
								// 任务进度
								taskdetail.progress = infolist.readInt32();
								// 离线地址
								taskdetail.lixian_url = infolist.readString();
								// 原始地址
								taskdetail.ref_url = infolist.readString();
								// cookie内容
								taskdetail.cookies = infolist.readString();
							}
							
							// Trailing fields are consumed and discarded before the listener is
							// fired.
							is.readInt64();
							is.readInt32();
							is.readInt64();
							is.readInt32();
							is.readInt32();
							
							fireListener(
									errorcode, msg,
									getId(),
									tasks,
									getUserData()
									);
						}
						else {
							fireListener(
									errorcode, msg,
									getId(),
									null,
									getUserData()
									);
							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
						// A parse failure is reported as error -1 with an empty message and no
						// tasks.
						fireListener(-1, "",
								getId(),
								null,
								getUserData()
								);
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A transport failure is reported the same way as a parse failure: -1, empty
				// message, null tasks.
				fireListener(-1, "",
						getId(),
						null,
						getUserData()
						);
			}
		});
		return true;
	}	
}
